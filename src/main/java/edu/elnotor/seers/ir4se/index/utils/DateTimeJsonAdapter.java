/*
 * Gson adapter that writes Joda DateTime values as their toString text, or JSON null, and reads
 * them back. Reading accepts JSON null, and it reshapes space-separated timestamps into the form
 * the DateTime string constructor parses.
 */
package edu.elnotor.seers.ir4se.index.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class DateTimeJsonAdapter extends TypeAdapter<DateTime> {

   @Override
   public void write(JsonWriter jsonWriter, DateTime dateTime) throws IOException {
      jsonWriter.value(dateTime == null ? null : dateTime.toString());
   }

   @Override
   public DateTime read(JsonReader jsonReader) throws IOException {
      JsonToken nextToken = jsonReader.peek();
      if (nextToken == JsonToken.NULL) {
         jsonReader.nextNull();
         return null;
      }
      String originalString = jsonReader.nextString();
      int spaces = StringUtils.countMatches(originalString, ' ');
      String dateString = originalString;
      // The first space becomes the date/time separator and any later spaces are dropped, so
      // "2010-05-03 10:12:00 -0400" becomes "2010-05-03T10:12:00-0400", and text with no space is
      // parsed unchanged.
      if (spaces >= 1) {
         dateString = dateString.replaceFirst(" ", "T");
         if (spaces >= 2) {
            dateString = dateString.replace(" ", "");
         }
      }
      return new DateTime(dateString);
   }
}

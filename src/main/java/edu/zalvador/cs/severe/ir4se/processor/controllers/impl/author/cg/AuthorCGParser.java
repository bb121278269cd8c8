/*
 * Reads the inputs of an author and call-graph retrieval run: authorship, stack-trace and
 * call-graph files are handed to two helper parsers, while queries, query metadata and relevance
 * judgments are parsed here from their own formats. Queries and relevance judgments both come as
 * blocks of non-blank lines separated by blank lines, where the first line of a block starts with
 * the numeric query id and the per-block line counter restarts after every blank line. Any error
 * while reading is rethrown as the method's own checked exception type, and a path that is not a
 * regular file is rejected before reading starts.
 */
package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.cg;

import edu.uci.ics.jung.graph.Graph;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.DefaultRetrievalParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.AuthorshipParser;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassAuthor;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author.ClassContribution;
import edu.zalvador.cs.severe.ir4se.processor.controllers.impl.callgraph.CallGraphRetrievalParser;
import edu.zalvador.cs.severe.ir4se.processor.entity.Query;
import edu.zalvador.cs.severe.ir4se.processor.entity.QueryInfo;
import edu.zalvador.cs.severe.ir4se.processor.entity.RelJudgment;
import edu.zalvador.cs.severe.ir4se.processor.entity.RetrievalDoc;
import edu.zalvador.cs.severe.ir4se.processor.exception.AuthorshipException;
import edu.zalvador.cs.severe.ir4se.processor.exception.GraphException;
import edu.zalvador.cs.severe.ir4se.processor.exception.ParseException;
import edu.zalvador.cs.severe.ir4se.processor.exception.QueryException;
import edu.zalvador.cs.severe.ir4se.processor.exception.RelJudgException;
import edu.zalvador.cs.severe.ir4se.processor.exception.StackTraceException;
import edu.zalvador.cs.severe.ir4se.processor.utils.ExceptionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.quux00.simplecsv.CsvParser;
import net.quux00.simplecsv.CsvParserBuilder;
import net.quux00.simplecsv.CsvReader;

public class AuthorCGParser extends DefaultRetrievalParser
{
    /**
     * Reads the authorship file; readAuthorship only forwards its path here.
     */
    private AuthorshipParser authorParser = new AuthorshipParser();
    /**
     * Reads stack-trace and call-graph files for readQueryStack and readCallGraph.
     */
    private CallGraphRetrievalParser cgParser = new CallGraphRetrievalParser();

    public AuthorCGParser()
    {
        super();
    }

    public Map<ClassAuthor, ClassContribution> readAuthorship(
            String authFilePath ) throws AuthorshipException
    {
        return authorParser.readAuthorship( authFilePath );
    }

    public Map<Query, Set<String>> readQueryStack( String stackTraceFilePath )
            throws StackTraceException
    {
        return cgParser.readQueryStack( stackTraceFilePath );
    }

    public Graph<String, String> readCallGraph( String graphFilePath,
            String granularity ) throws ParseException, GraphException
    {
        // The granularity string is passed through unchanged, so its accepted values are decided
        // by the call-graph parser.
        return cgParser.readCallGraph( graphFilePath, granularity );
    }

    @Override
    public List<Query> readQueries( String queriesPath ) throws QueryException
    {
        List<Query> queryList = new ArrayList<>();
        File fileQuery = new File( queriesPath );

        if ( fileQuery.isFile() && fileQuery.exists() )
        {
            // read queries
            try ( BufferedReader reader = new BufferedReader(
                    new FileReader( fileQuery ) ) )
            {
                String line;
                String lineTrimmed;
                int lineNumber = 0;
                String[] split;
                Integer queryId = 0;
                // A fresh Query is created at each blank line, so consecutive blocks never share
                // an instance.
                Query query = new Query();

                while ( ( line = reader.readLine() ) != null )
                {
                    lineTrimmed = line.trim();
                    if ( !lineTrimmed.isEmpty() )
                    {
                        // Only non-blank lines are counted, so the switch sees the position of the
                        // line inside its block.
                        lineNumber++;

                        switch ( lineNumber )
                        {
                        case 1:
                            split = lineTrimmed.split( " " );
                            // A first line without a space makes split[1] fail, and a non-numeric
                            // first token fails Integer.valueOf; both end in the QueryException
                            // below.
                            queryId = Integer.valueOf( split[0] );
                            query.setQueryId( queryId );
                            query.addInfoAttribute( "ISSUE_ID", split[1] );
                            break;
                        case 2:
                            query.setTxt( lineTrimmed );
                            // The query is listed only once its text is read, so a block holding
                            // just an id line yields nothing; lines after the second are ignored.
                            queryList.add( query );
                            break;
                        default:
                            break;
                        }
                    }
                    else
                    {
                        lineNumber = 0;
                        query = new Query();
                    }
                }
            }
            catch ( Exception e )
            {
                QueryException queryException = new QueryException(
                        e.getMessage() );
                ExceptionUtils.addStackTrace( e, queryException );
                throw queryException;
            }

        }
        else
        {
            throw new QueryException(
                    "Query file (" + queriesPath + ") is not valid!" );
        }

        return queryList;
    }

    public List<QueryInfo> readQueriesInfo( String queriesFileInfoPath )
            throws QueryException
    {
        // The whole semicolon-separated file is read into memory and every row, including the
        // first, becomes one QueryInfo built from columns 1 (id), 6 (creation time), 12
        // (description) and 14 (summary).
        List<QueryInfo> infoList = new ArrayList<>();
        File fileIn = new File( queriesFileInfoPath );

        if ( fileIn.isFile() && fileIn.exists() )
        {
            CsvParser csvParser = new CsvParserBuilder().separator( ';' )
                    .build();

            try ( CsvReader csvReader = new CsvReader( new FileReader( fileIn ),
                    csvParser ) )
            {
                QueryInfo info;

                // Timestamps must carry milliseconds and a numeric zone offset such as -0500; one
                // unparsable date aborts the whole read.
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSSZ" );
                List<List<String>> readAll = csvReader.readAll();

                for ( List<String> row : readAll )
                {
                    // A row with fewer than 15 columns throws an index error, which is rethrown as
                    // QueryException.
                    info = new QueryInfo( row.get( 1 ) );
                    info.setCreated( dateFormat.parse( row.get( 6 ) ) );
                    // The literal NA marks a missing description or summary and is stored as null.
                    info.setDescription(
                            "NA".equals( row.get( 12 ) ) ? null
                                    : row.get( 12 ) );
                    info.setSummary( "NA".equals( row.get( 14 ) ) ? null
                            : row.get( 14 ) );
                    infoList.add( info );
                }
            }
            catch ( Exception e )
            {
                QueryException queryException = new QueryException(
                        e.getMessage() );
                ExceptionUtils.addStackTrace( e, queryException );
                throw queryException;
            }

        }
        else
        {
            throw new QueryException(
                    "Query info file (" + queriesFileInfoPath + ") is not valid!" );
        }

        return infoList;
    }

    @Override
    public Map<Query, RelJudgment> readReleJudgments( String releJudgmentPath,
            String mapDocsPath ) throws RelJudgException
    {
        // LinkedHashMap keeps the judgments in the order their blocks appear in the file.
        Map<Query, RelJudgment> relJudgMap = new LinkedHashMap<>();

        File fileRelJudg = new File( releJudgmentPath );
        if ( fileRelJudg.isFile() && fileRelJudg.exists() )
        {
            File mapDocsFile = new File( mapDocsPath );
            if ( mapDocsFile.isFile() && mapDocsFile.exists() )
            {
                List<String> mapDocsStr = readDocuments( mapDocsPath );

                BufferedReader reader = null;
                try
                {
                    reader = new BufferedReader( new FileReader( fileRelJudg ) );

                    String line;
                    String lineTrimmed;
                    int lineNumber = 0;
                    int numberTargetDocs = -1;

                    Integer queryId = 0;
                    Query query = new Query();
                    RelJudgment relJud;

                    List<String> targetDocs = null;

                    while ( ( line = reader.readLine() ) != null )
                    {
                        lineTrimmed = line.trim();

                        if ( !lineTrimmed.isEmpty() )
                        {
                            lineNumber++;

                            switch ( lineNumber )
                            {
                            case 1:
                                String[] split = lineTrimmed.split( " " );
                                queryId = Integer.valueOf( split[0] );
                                query.setQueryId( queryId );
                                break;
                            case 3:
                                numberTargetDocs = Integer.parseInt( lineTrimmed );
                                // The count only sizes the list; the number of document lines
                                // actually read decides how many targets are kept.
                                targetDocs = new ArrayList<String>( numberTargetDocs );
                                break;
                            default:
                                // The index lineNumber - 4 always equals the list's current size,
                                // so each call appends; the untrimmed line is passed to
                                // getDocQueryStr.
                                if ( lineNumber >= 4 )
                                    targetDocs.add( lineNumber - 4, getDocQueryStr( line ) );
                                break;
                            }
                        }
                        else
                        {
                            // A blank line closes the block: its targets are resolved and stored
                            // under the query, then all per-block state is reset.
                            if ( targetDocs != null )
                            {
                                relJud = new RelJudgment();

                                List<RetrievalDoc> relevantDocs = getRelevantDocs(
                                        targetDocs, mapDocsStr );
                                relJud.setRelevantDocs( relevantDocs );
                                relJudgMap.put( query, relJud );
                            }

                            lineNumber = 0;
                            numberTargetDocs = -1;
                            query = new Query();
                            targetDocs = null;
                        }
                    }

                    // Flushes the last block when the file does not end with a blank line;
                    // otherwise the final query's judgment would be lost.
                    if ( targetDocs != null )
                    {
                        relJud = new RelJudgment();

                        List<RetrievalDoc> relevantDocs = getRelevantDocs(
                                targetDocs, mapDocsStr );
                        relJud.setRelevantDocs( relevantDocs );
                        relJudgMap.put( query, relJud );
                    }

                }
                catch ( Exception e )
                {
                    // The stack trace is printed because only the message is carried into
                    // RelJudgException.
                    e.printStackTrace();
                    throw new RelJudgException( e.getMessage() );
                }
                finally
                {
                    // Closing in finally releases the reader on both paths; a failing close also
                    // surfaces as RelJudgException.
                    if ( reader != null )
                        try
                        {
                            reader.close();
                        }
                        catch ( IOException e )
                        {
                            throw new RelJudgException( e.getMessage() );
                        }
                }

            }
            else
            {
                throw new RelJudgException(
                        "The Mappings file (" + mapDocsPath + ") is not valid!" );
            }

        }
        else
        {
            throw new RelJudgException( "The Relevance Judgments file (" + releJudgmentPath + ") is not valid!" );
        }

        return relJudgMap;
    }

}

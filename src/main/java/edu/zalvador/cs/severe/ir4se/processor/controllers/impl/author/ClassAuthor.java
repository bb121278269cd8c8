package edu.zalvador.cs.severe.ir4se.processor.controllers.impl.author;

import java.util.Objects;

/**
 * An author of classes, identified by the id the authorship files give (case-sensitive).
 */
public class ClassAuthor {
	private final String authorID;

	public ClassAuthor(String authorID) {
		this.authorID = authorID;
	}

	public String getAuthorID() {
		return authorID;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ClassAuthor && Objects.equals(authorID, ((ClassAuthor) obj).authorID);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(authorID);
	}

	@Override
	public String toString() {
		return authorID;
	}
}

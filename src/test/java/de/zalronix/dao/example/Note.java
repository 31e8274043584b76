package de.zalronix.dao.example;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The example's entity. Its id is assigned by the caller, since the VFS interceptor needs it when
 * the entity is saved; its body is swapped to the VFS.
 */
@Entity
@Table(name = "note")
public class Note {

	@Id
	private Long id;

	private String title;

	private String body;

	/**
	 * Hibernate and JPA need this constructor to build notes when loading them.
	 */
	public Note() {
	}

	public Note(Long id, String title, String body) {
		this.id = id;
		this.title = title;
		this.body = body;
	}

	public Long getId() {
		return id;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		// This is the form the example's test matches, e.g. "1 first: Swapped body one". A null
		// body prints as "null".
		return id + " " + title + ": " + body;
	}
}

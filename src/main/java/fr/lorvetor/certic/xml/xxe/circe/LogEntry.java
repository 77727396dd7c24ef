/*
 * A level and message pair; toString joins them as, e.g., "ERROR : old.doc : message".
 */
package fr.lorvetor.certic.xml.xxe.circe;

public class LogEntry {

	private String level;
	private String message;

	public String getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return level + " : " + message;
	}

}

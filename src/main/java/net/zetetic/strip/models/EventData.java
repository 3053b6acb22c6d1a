package net.zetetic.strip.models;

import java.util.HashMap;

/**
 * Plain holder with no defaults. Every field, including payload, stays null until assigned.
 */
public class EventData {
    // identifier for the database
	public String databaseId;
    // name of the Event
	public String eventType;
	// key/value payload of the event
	public HashMap<String, String> payload;
	// timestamp representing when the event occurred
	public String occurredAt;
	// product of the event
	public String product;
	// the identifier of the publisher of the event
	public String publisher;
	// a unique identifier for the event.
	public String uid;
}

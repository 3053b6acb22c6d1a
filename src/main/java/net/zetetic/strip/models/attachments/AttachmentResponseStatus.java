/*
 * Outcomes of building an attachment from a URI, as reported in AttachmentResponse.
 */
package net.zetetic.strip.models.attachments;

public enum AttachmentResponseStatus {
	Cancel,
	Exclude,
	Failure,
	Exception,
	Success,
}

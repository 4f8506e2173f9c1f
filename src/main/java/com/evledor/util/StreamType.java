/*
 * Names the three outcomes of classifying a response stream's content.
 */
package com.evledor.util;

/**
 * The kind of content found in a response stream (see StringUtils.detectStreamType).
 */
public enum StreamType {
	INVALID,
	OTHER,
	HTML
}

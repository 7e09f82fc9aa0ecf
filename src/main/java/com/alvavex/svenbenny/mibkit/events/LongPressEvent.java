package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the EventBus when a block is long pressed.
 */
public class LongPressEvent {
}

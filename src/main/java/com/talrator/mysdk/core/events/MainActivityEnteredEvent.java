package com.talrator.mysdk.core.events;

/**
 * Posted sticky on the EventBus when the game's main activity is first created.
 */
public class MainActivityEnteredEvent {
}

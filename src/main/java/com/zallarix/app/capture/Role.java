package com.zallarix.app.capture;

/** What a SIM is for. */
public enum Role { WORK, PERSONAL }

package com.jaldetor.lib.exception;

//
// Channel Exception
//

public class ChannelException extends Exception { }

package com.jaldetor.lib.exception;

//
// Packet Exception
//

public class PacketException extends Exception { }

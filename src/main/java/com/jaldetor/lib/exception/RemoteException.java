package com.jaldetor.lib.exception;

//
// Remote Exception
//

public class RemoteException extends Exception { }

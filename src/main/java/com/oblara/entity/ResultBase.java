/*
 * Base result fields holding a request id and command string, both defaulting to empty.
 */
package com.oblara.entity;

public class ResultBase
{

    public String requestId = "";

    public String command = "";

}

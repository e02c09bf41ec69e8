package com.ixvatro.efa.json;

/**
 * The JSON journey search; its class object is the lock that the push requests share while they
 * pick a request id.
 */
public class FindJourneysRequestJSON {
}

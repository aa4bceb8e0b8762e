package com.ibm.daml.model;

/**
 * The base of every request and response that a DAML message holds.
 */
public abstract class Operation {
}

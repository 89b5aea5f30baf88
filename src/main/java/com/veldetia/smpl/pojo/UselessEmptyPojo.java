package com.veldetia.smpl.pojo;

/**
 * Empty request body ({}) for calls that take their data as query parameters.
 */
public class UselessEmptyPojo
{
}

package com.alrafen.alrafen.model;

/**
 * Reply of calls whose body the app does not read.
 */
public class RestResponse {
}

/*
 * Declares no methods, so implementing it adds no members.
 */
package com.sun.kt.search;

public interface Searcher {

}

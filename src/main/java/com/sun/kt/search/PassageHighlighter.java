package com.sun.kt.search;

public interface PassageHighlighter {

}

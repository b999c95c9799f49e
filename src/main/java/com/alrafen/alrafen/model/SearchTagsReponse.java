/*
 * Wraps a list of tag strings, exposed through getHashTags.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class SearchTagsReponse {

    ArrayList<String> tags;

    public ArrayList<String> getHashTags () {
        return tags;
    }
}

/*
 * Collects the parts of a new post (status id, image data, body, destination, cities, free-form
 * neighborhoods, mentions and tags) and stamps it with the current time in whole seconds.
 */
package com.alrafen.alrafen.model.post;

import com.alrafen.alrafen.model.HashTag;
import com.alrafen.alrafen.model.Mention;

import java.util.ArrayList;

public class SendNewPost {

    String statusId,destination,body,imageData,localTime;
    ArrayList<String> freeFormNeighborhoods;

    ArrayList<HashTag> tags;
    ArrayList<Mention> mentions;
    ArrayList<String> cities;

    /**
     * Argument order is statusId, imageData, body, destination, which differs from the field
     * declaration order; since all four are Strings, the compiler cannot catch a swapped call.
     */
    public SendNewPost(String statusId,String imageData, String body, String destination,
                       ArrayList<String> cities, ArrayList<String> freeFormNeighborhoods, ArrayList<Mention> mentions,
                       ArrayList<HashTag> tags) {
        // Fields start as null, so a null argument leaves its field null just as skipping the
        // assignment does.
        if (statusId!=null)
            this.statusId = statusId;
        if (body!=null)
            this.body = body;
        if (destination!=null)
            this.destination = destination;
        if (cities!=null)
            this.cities = cities;
        if (imageData!=null)
            this.imageData = imageData;
        if (mentions!=null)
            this.mentions = mentions;
        if (tags!=null)
            this.tags = tags;
        if (freeFormNeighborhoods !=null)
            this.freeFormNeighborhoods = freeFormNeighborhoods;
        // Taken once, so localTime reflects when this object was built, not when it is later read.
        localTime = getLocalTime();
    }

    /**
     * Integer division drops the milliseconds, e.g. 12345678 ms gives "12345".
     */
    public String getLocalTime() {
        long unixTime = System.currentTimeMillis() / 1000;
        return String.valueOf(unixTime);
    }
}

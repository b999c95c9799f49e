/*
 * Turns the mentions and hashtags of a piece of text into clickable Link objects colored for
 * posts. The indices of each entry pick its text out of the string, and each click handler sends a
 * Google Analytics event. A mention click also opens the mentioned profile. Mentions come first in
 * the returned list, then hashtags, and a null or empty list of either kind adds nothing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.profile.ProfileActivity;
import com.alrafen.alrafen.model.HashTag;
import com.alrafen.alrafen.model.Mention;
import com.klinker.android.link_builder.Link;

import java.util.ArrayList;
import java.util.List;

public class TextSpanFactory
{
    public static List<Link> create(ArrayList<Mention> mentions,
                                             ArrayList<HashTag> hashTags,
                                             String string,
                                             final Context context)
    {
        ArrayList<Link> spans = new ArrayList<>();
        // One tracker, fetched from the application, is captured by every click handler created
        // below.
        final Tracker tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();


        if(mentions != null && mentions.size() > 0)
        {
            for(final Mention mention : mentions)
            {
                Integer[] indices = mention.getIndices();

                // The second index is a length, not an end: indices {3, 4} in "Hi @sam" give
                // substring(3, 7), which is "@sam". Indices past the end of the string throw
                // StringIndexOutOfBoundsException.
                String mentionedString = string.substring(indices[0], indices[0] + indices[1]);

                Link newSpan = new Link(mentionedString)
                        .setTextColor(context.getResources().getColor(R.color.tags_and_mentions_post_color))
                        .setHighlightAlpha(0.4f)
                        .setUnderlined(false);

                newSpan.setOnClickListener(new Link.OnClickListener()
                {
                    @Override
                    public void onClick(String text)
                    {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Scene")
                                .setAction("Mention Clicked")
                                .setLabel("Friend's Profile ID")
                                .build());

                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("PROFILE_ID", mention.getSuggestiblePrimaryText());
                        context.startActivity(intent);
                    }
                });

                spans.add(newSpan);
            }
        }

        if(hashTags != null && hashTags.size() > 0)
        {
            for(final HashTag hashTag : hashTags)
            {
                Integer[] indices = hashTag.getIndices();

                String hashTagString = string.substring(indices[0], indices[0] + indices[1]);

                // Hashtag links get the same color as mentions but no highlight alpha, and a click
                // on one only records the event without opening any screen.
                Link newSpan = new Link(hashTagString)
                        .setTextColor(context.getResources().getColor(R.color.tags_and_mentions_post_color))
                        .setUnderlined(false);

                newSpan.setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String text) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Scene")
                                .setAction("Tag Clicked")
                                .setLabel("Tag Name")
                                .build());
                    }
                });

                spans.add(newSpan);
            }
        }

        // A new list is built on each call and is empty when both inputs are null or empty.
        return spans;
    }
}

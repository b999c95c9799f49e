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

import java.util.ArrayList;
import java.util.List;

/**
 * Builds coloured, clickable spans for the mentions and hashtags found in a post's text.
 */
public class TextSpanFactory
{
    /**
     * Mention spans come first, then hashtag spans. Null or empty lists are skipped, so the result
     * may be empty.
     */
    public static List<TextSpan> createSpans(ArrayList<Mention> mentions,
                                             ArrayList<HashTag> hashTags,
                                             String string,
                                             final Context context)
    {
        ArrayList<TextSpan> spans = new ArrayList<>();
        // The tracker comes from the application context, not from the context passed in.
        final Tracker tracker = ((AlrafenApplication) AlrafenApplication.getAppContext()).getGoogleTracker();


        if(mentions != null && mentions.size() > 0)
        {
            for(final Mention mention : mentions)
            {
                // indices[0] is the start offset and indices[1] the length, so [5, 4] selects
                // characters 5 to 8. Indices outside the string throw
                // StringIndexOutOfBoundsException.
                Integer[] indices = mention.getIndices();

                String mentionedString = string.substring(indices[0], indices[0] + indices[1]);

                TextSpan newSpan = new TextSpan(mentionedString)
                        .setColor(context.getResources().getColor(R.color.tags_and_mentions_post_color))
                        .setAlpha(0.4f)
                        .setUnderlined(false);

                newSpan.setClickListener(new TextSpan.TextSpanClickListener()
                {
                    @Override
                    public void onClick(String text)
                    {
                        tracker.a(new HitBuilders.EventBuilder()
                                .a("Scene")
                                .b("Mention Clicked")
                                .c("Friend's Profile ID")
                                .a());

                        // No NEW_TASK flag is set, so the given context must be able to start
                        // activities on its own.
                        Intent intent = new Intent(context, ProfileActivity.class);
                        // The profile id extra carries the mention's primary text.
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

                TextSpan newSpan = new TextSpan(hashTagString)
                        .setColor(context.getResources().getColor(R.color.tags_and_mentions_post_color))
                        .setUnderlined(false);

                // Hashtag clicks only record an analytics event and open nothing. Unlike mentions,
                // no alpha is set.
                newSpan.setClickListener(new TextSpan.TextSpanClickListener() {
                    @Override
                    public void onClick(String text) {
                        tracker.a(new HitBuilders.EventBuilder()
                                .a("Scene")
                                .b("Tag Clicked")
                                .c("Tag Name")
                                .a());
                    }
                });

                spans.add(newSpan);
            }
        }

        return spans;
    }
}

/*
 * Token field whose tokens are Person objects: the library asks defaultObject to turn typed text
 * into a Person and getViewForObject to draw it as an inflated chip showing the name followed by a
 * comma.
 */
package com.alrafen.alrafen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.model.Person;
import com.tokenautocomplete.TokenCompleteTextView;

public class ContactsCompletionView extends TokenCompleteTextView {

    @Override
    protected View getViewForObject(Object object) {

        Person p = (Person) object;
        return getViewForPerson(p);
    }

    @Override
    protected Object defaultObject(String completionText) {
        return createPerson(completionText);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected View getViewForPerson(Person p) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the parent to get layout params but not attached; the library places
        // the view itself.
        TokenLayout token = (TokenLayout)l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        ((TextView) token.findViewById(R.id.name)).setText(p.getName() + ",");

        return token;
    }

    protected Person createPerson(String completion) {
        Log.d("Tst", "ca passe : " + completion);
        // Without a comma, "Ann Lee" becomes Person("Ann Lee", "AnnLee"); with one, "Ann,x"
        // becomes Person("Ann", "Ann,x").
        int index = completion.indexOf(',');
        Person p;
        if (index == -1) {
            p = new Person(completion, "" + completion.replace(" ", ""));
        } else {
            p = new Person(completion.substring(0, index), completion);
        }
        return p;
    }

}

/*
 * Holds one contact's name, phone and e-mail, plus a local tick flag that takes no part in
 * equality, hashing or ordering.
 */
package com.alrafen.alrafen.model.post;

import android.text.TextUtils;

/**
 * A phone contact sent to the server to find friends, or shown to be invited. Two entries are the
 * same contact when name, phone and e-mail all match; they sort by name.
 */
public class Friend implements Comparable<Friend> {

    String name;
    String phone;
    String email;
    /**
     * Whether the row is ticked; transient, so it is not sent.
     */
    transient boolean isChecked;

    public Friend(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Friend)) {
            return false;
        }
        Friend other = (Friend) o;
        // TextUtils.equals treats two nulls as equal, so contacts that lack the same fields still
        // match.
        return TextUtils.equals(name, other.name) && TextUtils.equals(phone, other.phone)
                && TextUtils.equals(email, other.email);
    }

    @Override
    public int hashCode() {
        // Null fields become "null" in the joined string, which keeps hashing in line with the
        // null-tolerant equals; e.g. name "Ann" with no phone or e-mail hashes "Ann|null|null".
        return (name + "|" + phone + "|" + email).hashCode();
    }

    @Override
    public int compareTo(Friend other) {
        // String.valueOf turns a null name into "null", so that entry sorts as that word instead
        // of throwing.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }
}

package unnamed;

import java.util.ArrayList;

/**
 * Static in-memory lists of search items, interests, categories and hobbies.
 */
public class ItemStore {

    public static ArrayList<ChatMessage> searchItems = new ArrayList<>();

    public static ArrayList<ChatMessage> getSearchItems() {
        return searchItems;
    }
    public static void addSearchItem(ChatMessage chatMessage) {
        searchItems.add(chatMessage);
    }
    public static void clearSearchItems() {
        searchItems.clear();
    }


    public static ArrayList<Interest> interests = new ArrayList<>();

    public static ArrayList<Interest> getInterests() {
        return interests;
    }
    public static void addInterest(Interest interest) {
        interests.add(interest);
    }
    public static void clearInterests() {
        interests.clear();
    }


    public static ArrayList<Category> categories = new ArrayList<>();

    public static ArrayList<Category> getCategories() {
        return categories;
    }
    public static void addCategory(Category category) {
        categories.add(category);
    }
    public static void clearCategories() {
        categories.clear();
    }


    public static ArrayList<Hobby> hobbies = new ArrayList<>();

    public static ArrayList<Hobby> getHobbies() {
        return hobbies;
    }
    public static void addHobby(Hobby hobby) {
        hobbies.add(hobby);
    }
    public static void clearHobbies() {
        hobbies.clear();
    }

}

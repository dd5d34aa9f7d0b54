/*
 * Holds one driver's listing as strings and formats a few of them for display: the last name is
 * cut to an initial, and the description getters pick a language with a fallback. DriversAdapter
 * builds its rows and booking extras from these getters.
 */
package gr.cytaza.bemydrivercustomers;

public class Drivers {

    String id, avatar, first_name, last_name, rating, price_per_hour, price_per_hour_night, description_en, description_fr;

    public Drivers(String id, String avatar, String first_name, String last_name, String rating, String price_per_hour, String price_per_hour_night, String description_en, String description_fr) {

        this.id = id;
        this.avatar = avatar;
        this.first_name = first_name;
        this.last_name = last_name;
        this.rating = rating;
        this.price_per_hour = price_per_hour;
        this.price_per_hour_night = price_per_hour_night;
        this.description_en = description_en;
        this.description_fr = description_fr;

    }

    public String getID()
    {
        return this.id;
    }

    public String getAvatar()
    {
        return this.avatar;
    }

    public String getFirstName()
    {
        return this.first_name;
    }

    public String getLastName()
    {
        // Only the first letter plus a dot is returned, so "Smith" gives "S.". The last name must
        // be non-empty, or charAt throws.
        return this.last_name.charAt(0) + ".";
    }

    public String getRating()
    {
        return this.rating;
    }

    public String getPricePerHour()
    {
        return this.price_per_hour;
    }

    public String getPricePerHourNight()
    {
        return this.price_per_hour_night;
    }

    public String getDescription()
    {
        // English wins, then French, then "-". Null, an empty string, a single space and the
        // literal text "null" all count as no description.
        if (this.description_en != null && !this.description_en.isEmpty() && !this.description_en.equals("") && !this.description_en.equals(" ") && !this.description_en.equals("null")) {
            return this.description_en;
        } else if (this.description_fr != null && !this.description_fr.isEmpty() && !this.description_fr.equals("") && !this.description_fr.equals(" ") && !this.description_fr.equals("null")) {
            return this.description_fr;
        } else {
            return "-";
        }
    }

    public String getDescriptionFr()
    {
        // The checks are the same as in getDescription, but French is tried first for
        // French-language devices.
        if (this.description_fr != null && !this.description_fr.isEmpty() && !this.description_fr.equals("") && !this.description_fr.equals(" ") && !this.description_fr.equals("null")) {
            return this.description_fr;
        } else if (this.description_en != null && !this.description_en.isEmpty() && !this.description_en.equals("") && !this.description_en.equals(" ") && !this.description_en.equals("null")) {
            return this.description_en;
        } else {
            return "-";
        }
    }

}

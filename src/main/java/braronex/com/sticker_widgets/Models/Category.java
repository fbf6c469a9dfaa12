/*
 * Parse object for the Category class, exposing its name field.
 */
package braronex.com.sticker_widgets.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Category")
public class Category extends ParseObject {


    public String getName ()
    {
        return getString("name");
    }

}

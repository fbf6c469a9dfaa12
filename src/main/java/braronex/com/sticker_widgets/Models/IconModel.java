/*
 * Parse object for the Icon class, whose getters supply the image name, display name, category,
 * free flag and in-app id that MainFragment uses.
 */
package braronex.com.sticker_widgets.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Icon")
public class IconModel extends ParseObject {

    public IconModel() {
    }

    public String getImage ()
    {
        return getString("image_name");
    }

    public String getName ()
    {
        return getString("name");
    }

    public void setName ( String name )
    {
        put("name", name);
    }

    public Category getCategory ()
    {
        return (Category) getParseObject("category");
    }

    public boolean isFree ()
    {
        // getBoolean gives false when the field is absent, so such icons need a purchase.
        return getBoolean("free");
    }

    public String inAppId()
    {
        return getString("inapp_id");
    }
}

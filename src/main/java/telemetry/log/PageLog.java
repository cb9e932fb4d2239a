/*
 * A log record of type "page" that carries one name beside the AbstractLog fields. Serialization,
 * equality and hashing each call the superclass first and then handle the name.
 */
package telemetry.log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import com.microsoft.appcenter.ingestion.models.AbstractLog;

/**
 * The "page" log implementation.
 */
public class PageLog extends AbstractLog
{

    /**
     * The page tag.
     */
    private String name;

    @Override
    public void write(JSONStringer stringer) throws JSONException {
        super.write(stringer);
        stringer.key("name").value(getName());
    }

    @Override
    public void read(JSONObject object) throws JSONException {
        super.read(object);
        // getString throws JSONException when "name" is absent, so read fails instead of leaving
        // the name null.
        setName(object.getString("name"));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses getClass equality rather than instanceof, so a subclass instance never compares
        // equal to a PageLog.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        PageLog pageLog = (PageLog) obj;
        // The name comparison is null-safe, so two null names count as equal.
        if (name != null) {
            return name.equals(pageLog.name);
        } else {
            return pageLog.name == null;
        }
    }

    @Override
    public String getType() {
        return "page";
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    public String getName() {
        return name;
    }

    public void setName(String s) {
        name = s;
    }
}

/*
 * A log record of type "event" that adds a UUID id and a name to the fields handled by
 * AbstractLog. write and read let the superclass handle its own fields first and then add or
 * restore these two keys, so one JSON object holds both sets. equals and hashCode also chain to
 * the superclass, so two events are equal only when the base fields, the id and the name all
 * match.
 */
package telemetry.log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import com.microsoft.appcenter.ingestion.models.AbstractLog;

/**
 * The "event" log implementation.
 */
public class EventLog extends AbstractLog
{

    /**
     * Unique event id
     */
    private UUID id;

    /**
     * Event tag
     */
    private String name;

    @Override
    public void write(JSONStringer stringer) throws JSONException
    {
        super.write(stringer);
        stringer.key("id").value(getId());
        stringer.key("name").value(getName());
    }

    @Override
    public void read(JSONObject object) throws JSONException
    {
        super.read(object);
        // read needs both keys: getString throws JSONException when one is missing, and
        // UUID.fromString throws IllegalArgumentException on a malformed id.
        setId(UUID.fromString(object.getString("id")));
        setName(object.getString("name"));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Comparing exact classes keeps an EventLog from ever equalling an instance of a subclass.
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        EventLog eventLog = (EventLog) obj;
        if (id != null ? !id.equals(eventLog.id) : eventLog.id != null)
        {
            return false;
        }
        if (name != null)
        {
            return name.equals(eventLog.name);
        } else
        {
            return eventLog.name == null;
        }
    }

    @Override
    public String getType()
    {
        return "event";
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Multiplying by 31 before adding each field's hash keeps the result sensitive to field
        // order. A null field adds 0.
        result = result * 31 + (id != null ? id.hashCode() : 0);
        result = result * 31 + (name != null ? name.hashCode() : 0);
        return result;
    }

    public UUID getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setId(UUID uuid)
    {
        id = uuid;
    }

    public void setName(String s)
    {
        name = s;
    }
}

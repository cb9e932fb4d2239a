package telemetry.log;

import com.microsoft.appcenter.ingestion.models.AbstractLog;

/**
 * Log representing a session start.
 */
public class StartSessionLog extends AbstractLog
{

    /**
     * Only the type tag is added; fields and serialization are inherited.
     */
    @Override
    public String getType()
    {
        return "startSession";
    }
}

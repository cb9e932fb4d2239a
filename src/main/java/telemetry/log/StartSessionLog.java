package telemetry.log;

import logging.SessionLog;

/**
 * Log representing a session start.
 */
public class StartSessionLog extends SessionLog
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

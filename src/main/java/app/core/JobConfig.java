/*
 * Mutable job settings with a getter and setter for each. State and schedule have their own types.
 * Priority, batch size, retry count and timeout are boxed Integers, so each can also be null.
 */
package app.core;

public interface JobConfig {
    JobState getState();

    Integer getPriority();

    Integer getBatchSize();

    Integer getRetryCount();

    JobSchedule getSchedule();

    Integer getTimeout();

    void setBatchSize(Integer num);

    void setRetryCount(Integer num);

    void setState(JobState state);

    void setPriority(Integer num);

    void setSchedule(JobSchedule schedule);

    void setTimeout(Integer num);
}

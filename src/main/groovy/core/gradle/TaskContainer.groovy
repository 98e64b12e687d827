/*
 * Builds Gradle task names by joining the object's name with a capitalized suffix, and derives a
 * domain label from the runtime class name for debug logging. getTaskName composes the name and
 * passes it to logTaskName, which reads getDomainName; getTaskGroup returns its argument
 * unchanged.
 */
package core.gradle

import groovy.util.logging.Slf4j

/**
 * Automatically generates task names and task groups for specific domain objects.
 */
@Slf4j
class TaskContainer {
    String name
    Boolean isDebugEnabled = log.isDebugEnabled()

    /**
     * Use regex for obtain domain object name from class name.
     * @return domain object name.
     */
    def getDomainName() {
        (getClass() =~ /\w+$/)[0] - 'Container'
    }

    /**
     * Log with domain name and task name.
     * @param task - suffix for task name.
     * @return null.
     */
    def logTaskName(String task) {
        // The domain label comes from the last word of the class name minus 'Container', so a
        // class named JdkContainer logs as 'Jdk'.
        log.isDebugEnabled() ? log.debug("${getDomainName()}: ${name}, TaskName: ${task}") : null
    }

    /**
     * Generates task name for current object and invoke logging.
     * @param baseTaskName - suffix for task name.
     * @return full task name, for example 'findJdkIncludes'.
     */
    def getTaskName(final String baseTaskName) {
        // capitalize only uppercases the first character, so name 'find' with suffix 'jdkIncludes'
        // gives 'findJdkIncludes'.
        String taskName = name + baseTaskName.capitalize()
        logTaskName(taskName)
        taskName
    }

    /**
     * Provides group name for specific task.
     * @param groupName - group name.
     * @return group name.
     */
    def getTaskGroup(final String groupName) {
        groupName
    }
}

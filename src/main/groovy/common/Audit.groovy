/*
 * Collects what the git command line writes and logs it, and logs failures.
 */
package common

import groovy.util.logging.Slf4j

@Slf4j
class Audit {
    ByteArrayOutputStream output = new ByteArrayOutputStream()
    ByteArrayOutputStream error = new ByteArrayOutputStream()

    void logError(Exception e) {
        log.error("git failed: ${e.message}", e)
    }

    void logInfo() {
        log.info("git output: {}", output)
        log.info("git error: {}", error)
    }
}

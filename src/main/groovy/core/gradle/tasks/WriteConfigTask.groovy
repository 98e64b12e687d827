/*
 * Gradle task that writes the text input to the config file, replacing any existing contents.
 */
package core.gradle.tasks

import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

@Slf4j
class WriteConfigTask extends DefaultTask {
    @OutputFile
    File config

    @Input
    String text

    @TaskAction
    def createConfig() {
        config.write(text)
    }
}

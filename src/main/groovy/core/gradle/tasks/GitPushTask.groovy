/*
 * Gradle task that pushes through GitUtils, using optional username and password options.
 */
package core.gradle.tasks

import common.GitUtils

import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

@Slf4j
class GitPushTask extends DefaultTask {
    @Input
    @Optional
    @Option(description = 'The username to use for pushing to the server.', option = 'username')
    String username

    @Input
    @Optional
    @Option(description = 'The password for the username used to use for pushing to the server.', option = 'password')
    String password

    @Internal
    def git = new GitUtils()

    @TaskAction
    gitPush() {
        // Either value is null when its option is not given, and it is passed on as is.
        git.push(username, password)
    }
}

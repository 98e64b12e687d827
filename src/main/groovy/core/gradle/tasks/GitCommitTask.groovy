/*
 * Gradle task that stages files and then commits them through GitUtils, using the message, author
 * and email options and an optional path.
 */
package core.gradle.tasks

import common.Audit
import common.GitUtils

import groovy.util.logging.Slf4j
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

@Slf4j
class GitCommitTask extends DefaultTask {
    @Input
    @Option(description = 'Comment message for the commit.', option = 'message')
    String message

    @Input
    @Option(description = 'The name of the author for the commit.', option = 'author')
    String author

    @Input
    @Option(description = 'The email address of the author for the commit.', option = 'email')
    String email

    @Input
    @Optional
    @Option(description = 'The path to commit.', option = 'commitPath')
    String commitPath = '.'

    @Internal
    Audit audit = new Audit()

    @Internal
    def git = new GitUtils()

    @TaskAction
    gitCommit() {
        // Staging runs before the commit, and it is called without the commit path.
        git.addFile()
        git.commit(message, author, email, commitPath)
    }
}

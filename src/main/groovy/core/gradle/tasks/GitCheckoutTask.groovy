/*
 * Gradle task that checks out the branch given by the branchName option. It first asks GitUtils to
 * check out the name returned by Utils.getModifiedBranch. Only when that throws
 * CheckoutConflictException does it run git from the command line with the unmodified name,
 * sending output and errors into Audit. Other exceptions from the first attempt propagate, and so
 * does a failing command-line checkout once it is logged.
 */
package core.gradle.tasks

import common.Audit
import common.GitUtils
import common.Utils

import groovy.util.logging.Slf4j
import org.eclipse.jgit.api.errors.CheckoutConflictException
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option
import org.gradle.process.internal.ExecException

@Slf4j
class GitCheckoutTask extends DefaultTask {
    @Input
    @Option(description = 'branch name to check out.', option = 'branchName')
    String branchName

    @Internal
    Audit audit = new Audit()

    @Internal
    def git = new GitUtils()

    /**
     * Checks out the branch, falling back to the git command line on a checkout conflict.
     * @return - checkout result or ExecResult.
     */
    @TaskAction
    gitCheckout() {
        try {
            // throws CheckoutConflictException
            git.checkoutBranch(Utils.getModifiedBranch(branchName))
        } catch (CheckoutConflictException eCheckout) {
            try {
                project.exec {
                    executable 'git'
                    // Uses the raw branchName, not the modified name tried above.
                    args "checkout", branchName
                    standardOutput audit.output
                    errorOutput audit.error
                    // With debug logging on, a non-zero git exit is ignored; otherwise it raises
                    // ExecException, which is logged and rethrown below.
                    ignoreExitValue project.getLogger().isDebugEnabled()
                }
            } catch (ExecException eExec) {
                audit.logError(eExec)
                throw eExec
            } finally {
                // Runs whether or not the command failed.
                audit.logInfo()
            }
        }
    }
}

/*
 * Gradle plugin that applies the base and maven-publish plugins, registers a 'checkmate'
 * extension, and adds SCM commit, push and checkout tasks plus a task that deletes the temporary
 * directory. The extension is created right away, but the tasks are only added once the project
 * has been evaluated. Commit settings come from one shared lookup closure under the 'checkmate'
 * namespace, so the build script's extension block has run before any value is read.
 */
package core.gradle

import common.GradleUtils
import core.gradle.tasks.GitCheckoutTask
import core.gradle.tasks.GitCommitTask
import core.gradle.tasks.GitPushTask
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Delete
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CheckmatePlugin implements Plugin<Project> {
    private static transient final Logger log = LoggerFactory.getLogger('core.gradle.CheckmatePlugin')

    /**
     * Apply the plugin.
     *
     * @param project The project to apply the plugin to.
     */
    @Override
    void apply(Project project) {
        // Apply required plugins
        project.apply plugin: 'base'
        project.apply plugin: 'maven-publish'

        // Create plugin extension
        applyExtension project

        // Configure the tasks once the project has been evaluated.
        project.afterEvaluate {

            // Each lookup passes the project, the parameter name and the 'checkmate' namespace,
            // which matches the extension name created in applyExtension.
            def getParameter = { name, defaultValue = null ->
                GradleUtils.getParameter(project, name, 'checkmate')
            }

            // Commit changes to local SCM repository
            project.task('scmCommit', type: GitCommitTask) {
                group 'SCM'
                description "Issue a commit to the local SCM repository. Customize with 'scmMessage', 'scmAuthor', 'scmEmail', and 'scmCommitPath' build parameters."
                // The four commit settings are read once, when afterEvaluate runs, so a value set
                // later during configuration is not seen by this task.
                message getParameter('scmMessage')
                author getParameter('scmAuthor')
                email getParameter('scmEmail')
                commitPath getParameter('scmCommitPath')
            }

            // Push changes from local SCM repository to the origin
            project.task('scmPush', type: GitPushTask) {
                group 'SCM'
                description "Push to the origin for the local SCM repository. Requires 'sourceBase' build parameter pointing to Git repo root directory, if running task outside of a Git repository."
            }

            // Checkout a branch in the local SCM repository
            project.task('scmCheckout', type: GitCheckoutTask) {
                group 'SCM'
                description "Checkout a branch in the local SCM repository."
                // The branch is fixed here rather than read from a parameter, so scmCheckout
                // targets develop unless the task is configured again.
                branchName 'develop'
            }

            // Delete temporary directory
            project.task('cleanTemp', type: Delete) {
                description 'Delete the task temporary directory.'
                // The path is built from buildDir when afterEvaluate runs, so a buildDir change
                // made after that point is not picked up.
                delete project.file("${project.buildDir}/tmp")
            }
        }
    }

    /**
     * Create the plugin extension on the project.
     *
     * @param project The project to apply the plugin to.
     */
    void applyExtension(Project project) {
        project.configure(project) {
            // This runs during apply, before evaluation, so a checkmate block in the build script
            // can set values before the tasks are created.
            extensions.create('checkmate', CheckmatePluginExtension)
        }
    }
}

/*
 * Git operations through JGit on the repository at the 'sourceBase' system property, else on the
 * one found from the working directory upward. The repository is looked up at each call.
 */
package common

import groovy.util.logging.Slf4j
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.RemoteRefUpdate
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

@Slf4j
class GitUtils {
    private <T> T withGit(Closure<T> work) {
        File start = new File(System.getProperty('sourceBase') ?: System.getProperty('user.dir'))
        def builder = new FileRepositoryBuilder().findGitDir(start)
        if (!builder.gitDir) {
            throw new IllegalStateException("No Git repository at or above ${start}")
        }
        builder.build().withCloseable { repository -> work(new Git(repository)) }
    }

    /** Stages new and changed files of the work tree, as 'git add .'. */
    void addFile() {
        withGit { Git git -> git.add().addFilepattern('.').call() }
    }

    /** Commits what is staged; with a path other than '.', only that path. */
    void commit(String message, String author, String email, String path) {
        withGit { Git git ->
            def command = git.commit().setMessage(message)
            if (author) command.setAuthor(author, email ?: '')
            if (path && path != '.') command.setOnly(path)
            def commit = command.call()
            log.info("Committed ${commit.name}")
        }
    }

    /** Pushes the current branch to origin; a rejected ref update fails with its status. */
    void push(String username, String password) {
        withGit { Git git ->
            def command = git.push().setRemote('origin').add(git.repository.fullBranch)
            if (username) command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password ?: ''))
            command.call()*.remoteUpdates.flatten().each { RemoteRefUpdate update ->
                if (!(update.status in [RemoteRefUpdate.Status.OK, RemoteRefUpdate.Status.UP_TO_DATE])) {
                    throw new IllegalStateException("Push of ${update.remoteName} failed: ${update.status}")
                }
            }
        }
    }

    /** Checks out an existing branch; CheckoutConflictException and other failures propagate. */
    void checkoutBranch(String name) {
        withGit { Git git -> git.checkout().setName(name).call() }
    }
}

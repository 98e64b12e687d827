/*
 * Exercises the checkmate plugin against a throwaway Git repository. Each test gets a fresh
 * repository with one commit on main and points the sourceBase system property at it, so GitUtils
 * works there. It then builds a Gradle project in that directory, runs task actions directly and
 * inspects the result with JGit. project() sets extra properties before applying the plugin and
 * then fires the after-evaluate actions, which is when the first test shows the SCM tasks appear.
 * Push tests add a bare repository as origin.
 */
package core.gradle

import core.gradle.tasks.WriteConfigTask
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.api.errors.RefNotFoundException
import org.eclipse.jgit.transport.URIish
import org.eclipse.jgit.treewalk.TreeWalk
import org.gradle.api.Project
import org.gradle.internal.UncheckedException
import org.gradle.process.internal.ExecException
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class CheckmatePluginTest {
    @TempDir
    File root
    File dir
    Git git

    // Concrete subclass, used only to build a named container through the map constructor in the
    // last test.
    static class JdkContainer extends TaskContainer {}

    @BeforeEach
    void createRepository() {
        dir = new File(root, 'repo')
        // The fixed initial branch name 'main' is what the push and checkout assertions expect,
        // whatever Git's default is.
        git = Git.init().setDirectory(dir).setInitialBranch('main').call()
        new File(dir, 'a.txt').text = 'a'
        git.add().addFilepattern('a.txt').call()
        // The initial commit gives HEAD something to resolve, which the push, amend and
        // branch-creation steps depend on.
        git.commit().setMessage('init').call()
        // GitUtils reads this property at each call, so the tasks act on this repository and not
        // on the one around the working directory.
        System.setProperty('sourceBase', dir.path)
    }

    @AfterEach
    void closeRepository() {
        git.close()
        // Clearing it makes later code in the same JVM fall back to user.dir instead of a deleted
        // temp directory.
        System.clearProperty('sourceBase')
    }

    private Project build() {
        // A Gradle user home under the temp root keeps test runs from using the real one.
        ProjectBuilder.builder().withProjectDir(dir).withGradleUserHomeDir(new File(root, 'home')).build()
    }

    private Project project(Closure configure = {}, Map properties = [:]) {
        Project project = build()
        // Set before the plugin is applied, these behave like -P project properties, which
        // GradleUtils.getParameter prefers over the checkmate block.
        properties.each { name, value -> project.extensions.extraProperties.set(name, value) }
        project.apply plugin: 'checkmate'
        project.configure(project, configure)
        // Fires the after-evaluate actions by hand; without this the SCM tasks do not exist.
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        project
    }

    private static void run(Project project, String name, Closure configure = {}) {
        def task = project.tasks.getByName(name)
        task.configure(configure)
        // Runs only the task's own actions, with no dependencies or up-to-date checks. Checked
        // JGit exceptions arrive wrapped in UncheckedException, while runtime ones arrive as
        // thrown.
        task.actions.each { it.execute(task) }
    }

    private String committed(String path) {
        // Reads the content stored in the newest commit's tree, not the work tree, so uncommitted
        // edits are not seen.
        def walk = TreeWalk.forPath(git.repository, path, git.log().call().first().tree)
        new String(git.repository.open(walk.getObjectId(0)).bytes)
    }

    private File addOrigin() {
        File origin = new File(root, 'origin.git')
        Git.init().setBare(true).setDirectory(origin).call().close()
        // A file URL makes the bare repository reachable as origin without credentials.
        git.remoteAdd().setName('origin').setUri(new URIish(origin.toURI().toURL())).call()
        origin
    }

    @Test
    void applyAddsPluginsAndExtensionAtOnceAndTasksAfterEvaluation() {
        Project project = build()
        project.apply plugin: 'checkmate'
        assertTrue(project.plugins.hasPlugin('base') && project.plugins.hasPlugin('maven-publish'))
        assertNotNull(project.extensions.findByName('checkmate'))
        assertNull(project.tasks.findByName('scmCommit'))
        project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        assertEquals(['SCM', 'SCM', 'SCM'], ['scmCommit', 'scmPush', 'scmCheckout'].collect { project.tasks.getByName(it).group })
        assertNotNull(project.tasks.findByName('cleanTemp'))
    }

    @Test
    void scmCommitCommitsChangedAndNewFilesWithCheckmateSettings() {
        new File(dir, 'a.txt').text = 'changed'
        new File(dir, 'b.txt').text = 'new'
        run(project { checkmate { scmMessage = 'Release'; scmAuthor = 'Ada Lovelace'; scmEmail = 'ada@example.com' } }, 'scmCommit')
        def commit = git.log().call().first()
        assertEquals(['Release', 'Ada Lovelace', 'ada@example.com'], [commit.fullMessage, commit.authorIdent.name, commit.authorIdent.emailAddress])
        assertEquals(['changed', 'new'], [committed('a.txt'), committed('b.txt')])
    }

    @Test
    void parametersTakeProjectPropertyThenCheckmateBlockThenDefault() {
        Closure block = { checkmate { scmMessage = 'Block' } }
        assertEquals('Commit from Checkmate Automated SCM API', project().tasks.scmCommit.message)
        assertEquals('Block', project(block).tasks.scmCommit.message)
        assertEquals('Property', project(block, [scmMessage: 'Property']).tasks.scmCommit.message)
    }

    @Test
    void scmCommitWithPathCommitsThatPathOnly() {
        new File(dir, 'a.txt').text = 'changed'
        new File(dir, 'b.txt').text = 'new'
        run(project { checkmate { scmCommitPath = 'b.txt' } }, 'scmCommit')
        // a.txt still reads 'a' in the commit because only b.txt was committed, though both files
        // changed.
        assertEquals(['a', 'new'], [committed('a.txt'), committed('b.txt')])
    }

    @Test
    void scmPushMovesOriginBranchToLocalCommit() {
        File origin = addOrigin()
        run(project(), 'scmPush')
        Git.open(origin).withCloseable { assertEquals(git.repository.resolve('HEAD'), it.repository.resolve('refs/heads/main')) }
    }

    @Test
    void scmPushFailsWithoutOriginAndWhenRejected() {
        Project project = project()
        // Without origin the push fails in transport. After one good push, amending rewrites main,
        // so the next push is a non-fast-forward that GitUtils.push reports as an
        // IllegalStateException naming the status.
        assertInstanceOf(TransportException, assertThrows(UncheckedException) { run(project, 'scmPush') }.cause)
        addOrigin()
        run(project, 'scmPush')
        git.commit().setAmend(true).setMessage('rewritten').call()
        def error = assertThrows(IllegalStateException) { run(project, 'scmPush') }
        assertTrue(error.message.contains('REJECTED_NONFASTFORWARD'))
    }

    @Test
    void scmCheckoutPutsHeadOnBranchName() {
        git.branchCreate().setName('feature').call()
        run(project(), 'scmCheckout') { branchName = 'feature' }
        assertEquals('refs/heads/feature', git.repository.fullBranch)
    }

    @Test
    void scmCheckoutFallsBackToGitOnConflictAndFailsOnMissingBranch() {
        git.checkout().setCreateBranch(true).setName('feature').call()
        new File(dir, 'a.txt').text = 'feature'
        git.commit().setAll(true).setMessage('feature').call()
        git.checkout().setName('main').call()
        new File(dir, 'a.txt').text = 'local'
        Project project = project()
        // a.txt differs on both branches and has a local edit, so checkout conflicts. The test
        // expects an ExecException, with the command's stderr captured in the task's audit and
        // HEAD left on main.
        assertThrows(ExecException) { run(project, 'scmCheckout') { branchName = 'feature' } }
        assertTrue(project.tasks.scmCheckout.audit.error.toString().contains('would be overwritten'))
        assertEquals('refs/heads/main', git.repository.fullBranch)
        // A branch that does not exist gives RefNotFoundException, wrapped as described above.
        assertInstanceOf(RefNotFoundException, assertThrows(UncheckedException) { run(project, 'scmCheckout') { branchName = 'missing' } }.cause)
    }

    @Test
    void cleanTempDeletesBuildTmp() {
        Project project = project()
        new File(project.buildDir, 'tmp/work').mkdirs()
        run(project, 'cleanTemp')
        assertFalse(new File(project.buildDir, 'tmp').exists())
    }

    @Test
    void writeConfigReplacesContentsWithText() {
        File file = new File(root, 'app.conf')
        // The earlier contents are longer than the new text, so an exact match shows the file was
        // replaced, not partly overwritten.
        file.text = 'earlier and longer contents'
        Project project = project()
        project.tasks.create('writeConfig', WriteConfigTask) { config = file; text = 'mode=release' }
        run(project, 'writeConfig')
        assertEquals('mode=release', file.text)
    }

    @Test
    void taskContainerNamesTasksAfterItsNameAndKeepsGroup() {
        def container = new JdkContainer(name: 'find')
        // The task name is the container name joined with the capitalised base name, so 'find'
        // plus 'jdkIncludes' gives 'findJdkIncludes'.
        assertEquals('findJdkIncludes', container.getTaskName('jdkIncludes'))
        assertEquals('Build', container.getTaskGroup('Build'))
    }
}

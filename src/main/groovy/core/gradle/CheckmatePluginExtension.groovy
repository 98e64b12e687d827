/*
 * Holds the 'checkmate' extension's SCM settings; only the commit message and root path have
 * defaults, and the others start as null.
 */
package core.gradle

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CheckmatePluginExtension {
    String scmMessage = 'Commit from Checkmate Automated SCM API'
    String scmAuthor
    String scmEmail
    String scmCommitPath
    String scmRootPath = '.'

    private static transient final Logger log = LoggerFactory.getLogger('core.gradle.CheckmatePluginExtension')
}

/*
 * Branch name helpers for the SCM tasks.
 */
package common

class Utils {
    /**
     * @param branchName - short branch name.
     * @return the branch's full local ref, as given to JGit's checkout.
     */
    static String getModifiedBranch(String branchName) {
        "refs/heads/${branchName}"
    }
}

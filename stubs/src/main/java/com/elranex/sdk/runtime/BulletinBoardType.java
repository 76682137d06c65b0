// Stand-in for the host's bulletin-board scopes.
package com.elranex.sdk.runtime;

public enum BulletinBoardType {
    /** Notes seen by every component of the job. */
    JOB
}

// Stand-in for the host's event of new results (a run's row added to a result set).
package com.elranex.sdk.frapi.event;

public class ResultEvent {
}

// Stand-in for the host's listener to the choice of an approximation technique.
package com.elranex.sdk.approximation;

import com.elranex.sdk.exception.SDKException;
import com.elranex.sdk.metamodel.MetaModel;

public interface ApproxTechniqueSelectionListener {
    void techniqueSelected(MetaModel technique) throws SDKException;
}

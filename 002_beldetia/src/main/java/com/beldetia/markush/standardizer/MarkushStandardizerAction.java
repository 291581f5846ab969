package com.beldetia.markush.standardizer;

import com.beldetia.markush.model.FragmentModel;

/**
 * One step of the Markush standardization: changes the fragment model in place.
 */
public interface MarkushStandardizerAction {

    void run(FragmentModel fragModel);
}

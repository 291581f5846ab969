// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.marvin.editor.model.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Molecule;


public enum AttachmentOrderVisibility  {
    MARKUSH_EDITOR_MODE, HIDE;
    public  void apply(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
}

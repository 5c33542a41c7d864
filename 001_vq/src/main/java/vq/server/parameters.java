package vq.server;

import java.io.IOException;

import vq.utils.kvlist;
import vq.utils.vqis;

/**
 * The init parameters of an alias's servlet.
 */
class parameters extends kvlist {

  parameters() {
  }

  /**Reads fields until the block ends.*/
  parameters(vqis in) throws IOException {
    for (String f = in.readheader(); f != null; f = in.readheader())
      adddata(f, in.readdata());
  }

}

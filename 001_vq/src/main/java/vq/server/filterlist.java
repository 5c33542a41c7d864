package vq.server;

import java.util.StringTokenizer;

import vq.utils.klentry;
import vq.utils.kllist;

/**
 * The filters of an alias, in order: each is the path of a servlet run as a filter.
 */
class filterlist extends kllist {

  /**Takes the names of a comma separated list.*/
  filterlist(String filter) {
    // Names are trimmed and empty ones dropped: "a, ,b " gives a and b.
    StringTokenizer t = new StringTokenizer(filter, ",");
    while (t.hasMoreTokens()) {
      String name = t.nextToken().trim();
      if (name.length() > 0)
        addentry(new klentry(name));
      }
  }

}

/*
 * Keeps one listener's services in a linked list ordered by the console collator, placing each new
 * service by scanning from the head.
 */
package vq.server;

import vq.utils.kllist;

/**
*List of services for a particular vserver.
******************************************************************************/

public class services extends kllist {

void addservice(service serv) {
  service x = null, y = (service)getfirst(); 
  // Stops at the first entry whose key does not sort after the new key, so keys run in descending
  // collator order.
  while (y != null && console.collator.compare(serv.key, y.key) < 0) {
    x = y;
    y = (service)y.next;
    }
  addentry(serv, x);
  }
  
}

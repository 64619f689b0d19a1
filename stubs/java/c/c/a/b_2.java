// Stand-in for the permission library's listener (not served by any registry here): the answer to a
// permission request, a() when all are granted, a(List) with the denied ones otherwise.
package c.c.a;

import java.util.List;

public interface b_2 {
  void a();

  void a(List<String> deniedPermissions);
}

/*
 * Copies the request's parameters into an ordered, editable map so callers such as insert hooks
 * can read, change, add or drop values. Only the first value of a repeated parameter is kept, e.g.
 * a=1&a=2 gives a=1.
 */
package db;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NameValuePairs
  {
    private final Map<String, String> m_pairs = new LinkedHashMap<>();

    NameValuePairs(Request a_request)
      {
        for(Map.Entry<String, String[]> entry : a_request.m_http.getParameterMap().entrySet())
          m_pairs.put(entry.getKey(), entry.getValue()[0]);
        }

    public boolean containsName(String a_name)
      {
        return m_pairs.containsKey(a_name);
        }

    Set<String> getNames()
      {
        return m_pairs.keySet();
        }

    public String getString(String a_name)
      {
        return m_pairs.get(a_name);
        }

    public void remove(String a_name)
      {
        m_pairs.remove(a_name);
        }

    public void set(String a_name, String a_value)
      {
        m_pairs.put(a_name, a_value);
        }
    }

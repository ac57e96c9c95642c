package ch.abacus.java.net;

import ch.abacus.java.New;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A collection of QueryParams.
 */
public final class Query implements Cloneable {
  /**
   * mParameters keeps insertion order for toString, size and get(int). mIndex holds the same
   * params sorted by QueryParam's natural order so they can be binary searched. Every change must
   * update both lists.
   */
  private final ArrayList<QueryParam> mParameters;
  private final ArrayList<QueryParam> mIndex;

  private Query(ArrayList<QueryParam> parameters, ArrayList<QueryParam> index) {
    mParameters = parameters;
    mIndex = index;
  }

  /** Create an empty query. */
  public Query() {
    this(New.arrayList(), New.arrayList());
  }

  /** Create a query from a string. */
  public Query(@Nullable String query) {
    // Splits on '&' only; StringTokenizer skips empty tokens. Tokens starting with '=' are dropped
    // by parseQueryParam.
    this();
    if (query != null) {
      StringTokenizer st = new StringTokenizer(query, "&");
      while (st.hasMoreTokens()) {
        QueryParam qp = QueryParam.parseQueryParam(st.nextToken());
        if (qp != null) { addParam(qp); }
      }
    }
  }

  /**
   * Add a param.
   * @param pi The param to add.
   * @return This Query.
   */
  public Query addParam(@Nonnull QueryParam pi) {
    mParameters.add(pi);
    // Example: a result of -3 means the param is absent and should go at index 2. Equal params
    // stay adjacent whichever matching position is used.
    int ix = Collections.binarySearch(mIndex, pi);
    if (ix < 0) { ix = -(ix + 1); }
    mIndex.add(ix, pi);
    return this;
  }

  @Nonnull
  private static Comparator<QueryParam> paramComparator() {
    // Lookups compare keys only. This is valid over mIndex because its natural order sorts by key
    // first.
    return Comparator.comparing(QueryParam::getKey);
  }

  /** Return true, if this query contains the param. */
  public boolean contains(String param) {
    // The "" probe value is irrelevant because the comparator ignores values.
    return Collections.binarySearch(mIndex, new QueryParam(param, ""), paramComparator()) >= 0;
  }

  /** Return true, if this query contains the param multiple times. */
  public boolean hasMultiple(String param) {
    int ix = Collections.binarySearch(mIndex, new QueryParam(param, ""), paramComparator());
    // Equal keys are contiguous in mIndex, so checking the two neighbours is enough.
    return ix >= 0 && ((ix > 0 && mIndex.get(ix - 1).getKey().equals(param))
        || (ix < mIndex.size() - 1 && mIndex.get(ix + 1).getKey().equals(param)));
  }

  /** Get the value for param. If that param exists multiple times, one of its values is returned. */
  @Nullable
  public String get(String param) {
    int ix = Collections.binarySearch(mIndex, new QueryParam(param, ""), paramComparator());
    if (ix < 0) {
      return null;
    } else {
      // Which duplicate is returned depends on where the binary search lands, not on insertion
      // order.
      return mIndex.get(ix).getValue();
    }
  }

  /**
   * Get the value for param that is URL encoded. If that param exists multiple times, one of its
   * values is returned.
   */
  @Nonnull
  public String getEncoded(String param) {
    String res = get(param);
    if (res == null) {
      return "";
    } else {
      return QueryParam.encode(res);
    }
  }

  /**
   * get int value from query.
   */
  public int getInt(String param, int defaultValue) {
    String s = get(param);
    if (s == null) { return defaultValue; }
    // A non-numeric value throws NumberFormatException; the default applies only when the key is
    // absent. A flag reads as "" and also throws.
    return Integer.parseInt(s);
  }

  /** Get all values for a given key. */
  public String[] getMultiple(String param) {
    int start = Collections.binarySearch(mIndex, new QueryParam(param, ""), paramComparator());
    // Absent keys give null, not an empty array.
    if (start < 0) { return null; }
    // the search may hit any entry with this key, so step back to the first one
    while (start > 0 && mIndex.get(start - 1).getKey().equals(param)) {
      start--;
    }
    int end = start + 1;

    while (end < mIndex.size() && mIndex.get(end).getKey().equals(param)) {
      end++;
    }

    String[] result = new String[end - start];
    for (int i = 0; i < result.length; i++) {
      // Values come in index order, which is sorted by value, not insertion order. Flags sort
      // first and appear as "".
      result[i] = mIndex.get(i + start).getValue();
    }
    return result;
  }

  /** Add param with value as Query Param. */
  public Query add(String param, String value) {
    addParam(new QueryParam(param, value));
    return this;
  }

  /** Add param with value as Query Param. */
  public Query add(String param, int value) {
    return add(param, String.valueOf(value));
  }

  /** Add param with value as Query Param. */
  public Query add(String param, long value) {
    return add(param, String.valueOf(value));
  }

  /** Add param with value as Query Param. */
  public Query add(String param, Object value) {
    return add(param, String.valueOf(value));
  }

  /** Add param with value as Query Param. No additional encoding is needed to set in URL. */
  public Query addRaw(String param, String value) {
    // Stored without decoding; toString and asFormDataString still encode on output.
    addParam(new QueryParam(param, value, false));
    return this;
  }

  /** Add param with value as Query Param. No additional encoding is needed to set in URL. */
  public Query addRaw(String param, int value) {
    return addRaw(param, String.valueOf(value));
  }

  /** Add param with value as Query Param. No additional encoding is needed to set in URL. */
  public Query addRaw(String param, long value) {
    return addRaw(param, String.valueOf(value));
  }

  /** Add param with value as Query Param. No additional encoding is needed to set in URL. */
  public Query addRaw(String param, Object value) {
    return addRaw(param, String.valueOf(value));
  }

  /** Add all params of query to this query. */
  public Query add(Query query) {
    for (int i = 0; i < query.size(); i++) {
      addParam(query.get(i));
    }
    return this;
  }

  /** Return number of contained params. */
  public int size() {
    return mParameters.size();
  }

  /** Return a param with \a index. */
  public QueryParam get(int index) {
    return mParameters.get(index);
  }

  /** Return a copy of this object with copied param lists. */
  @Override
  public Query clone() {
    // Only the lists are copied; the QueryParam objects, whose fields are final, are shared
    // between both queries.
    return new Query((ArrayList<QueryParam>) mParameters.clone(), (ArrayList<QueryParam>) mIndex.clone());
  }

  /** Create String representation. */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(mParameters.size() * 20);
    for (int i = 0; i < mParameters.size(); i++) {
      if (i > 0) {
        sb.append("&");
      }
      sb.append(mParameters.get(i).toString());
    }
    return sb.toString();
  }

  /** Check if this query has no params. */
  public boolean isEmpty() {
    return mParameters.isEmpty();
  }

  /** Remove all params with given key. */
  public void remove(String param) {
    // Both lists must be purged so mIndex stays in sync with mParameters.
    Iterator<?> i = mParameters.iterator();
    while (i.hasNext()) {
      QueryParam pi = (QueryParam) i.next();
      if (pi.getKey().equals(param)) {
        i.remove();
      }
    }
    i = mIndex.iterator();
    while (i.hasNext()) {
      QueryParam pi = (QueryParam) i.next();
      if (pi.getKey().equals(param)) {
        i.remove();
      }
    }
  }

  public static Query of(String key, String value) {
    Query result = new Query();
    result.add(key, value);
    return result;
  }

  public static Query of(String key1, String value1, String key2, String value2) {
    Query result = new Query();
    result.add(key1, value1);
    result.add(key2, value2);
    return result;
  }

  public static Query of(String key1, String value1, String key2, String value2, String key3, String value3) {
    Query result = new Query();
    result.add(key1, value1);
    result.add(key2, value2);
    result.add(key3, value3);
    return result;
  }

  public static Query of(String key1, String value1, String key2, String value2, String key3, String value3, String key4, String value4) {
    Query result = new Query();
    result.add(key1, value1);
    result.add(key2, value2);
    result.add(key3, value3);
    result.add(key4, value4);
    return result;
  }

  /**
   * @return a string suitable for use as form data within HTTP-Requests
   *
   */
  public String asFormDataString() {
    StringBuilder sb = new StringBuilder();
    mParameters.forEach(q -> {
      if (!sb.isEmpty()) {
        sb.append('&');
      }
      sb.append(URLEncoder.encode(q.getKey(), StandardCharsets.UTF_8));
      sb.append('=');
      // A flag is written as "key=" here, whereas toString writes just "key".
      sb.append(URLEncoder.encode(q.getValue(), StandardCharsets.UTF_8));
    });
    return sb.toString();
  }
}

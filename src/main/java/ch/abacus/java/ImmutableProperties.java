/*
 * Presents a read-only view of a Properties object while still being a Properties itself, so it
 * can be passed wherever that type is expected. Reads, listings and store calls are forwarded to
 * the wrapped instance held in mProperties. Calls that would change contents throw the
 * UnsupportedOperationException built by immutable(); these include the load methods, clone and
 * rehash. The table inherited from Properties is never filled, so mProperties alone carries the
 * data. Collection views are returned inside unmodifiable wrappers, while enumerations are passed
 * through as the wrapped instance gives them.
 */
package ch.abacus.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Implements a properties in a immutable way.
 * 
 * It's necessary to use mutable properties to have load/store support for all different formats (lines, xml, ...).
 * Thus, this class uses a mutable properties class references privately.
 */
public class ImmutableProperties
    extends Properties
{
    /**
     * Holds the wrapped properties by reference without copying them, so changes made to that
     * object through other references show through every read method here.
     */
    private final Properties mProperties;

    /**
     * Constructs a immutable Properties.
     * 
     * @param properties the original properties
     */
    public ImmutableProperties( @Nullable Properties properties )
    {
        // A null argument yields an empty Properties, so every forwarded call has a non-null
        // target and reads simply find nothing.
        mProperties = (properties != null) ? properties : new Properties();
    }

    /**
     * Returns rather than throws the exception so callers write throw immutable(), which lets the
     * compiler see that the mutating methods never return normally.
     */
    private UnsupportedOperationException immutable()
    {
        return new UnsupportedOperationException( "Immutable operation" );
    }

    /**
     * Like the other mutators here, it keeps the synchronized modifier of the overridden method
     * but only throws, leaving mProperties untouched.
     */
    @Override
    public synchronized Object setProperty( String key, String value )
    {
        throw immutable();
    }

    /**
     * Loading would fill the table, so both load variants and loadFromXML are refused even though
     * storing is permitted.
     */
    @Override
    public synchronized void load( Reader reader )
        throws IOException
    {
        throw immutable();
    }

    @Override
    public synchronized void load( InputStream inStream )
        throws IOException
    {
        throw immutable();
    }

    /**
     * Writing out does not change contents, so every store and storeToXML variant delegates to the
     * wrapped instance and uses its formatting.
     */
    @Override
    public void store( Writer writer, String comments )
        throws IOException
    {
        mProperties.store( writer, comments );
    }

    @Override
    public void store( OutputStream out, String comments )
        throws IOException
    {
        mProperties.store( out, comments );
    }

    @Override
    public synchronized void loadFromXML( InputStream in )
        throws IOException
    {
        throw immutable();
    }

    @Override
    public void storeToXML( OutputStream os, String comment )
        throws IOException
    {
        mProperties.storeToXML( os, comment );
    }

    @Override
    public void storeToXML( OutputStream os, String comment, String encoding )
        throws IOException
    {
        mProperties.storeToXML( os, comment, encoding );
    }

    @Override
    public void storeToXML( OutputStream os, String comment, Charset charset )
        throws IOException
    {
        mProperties.storeToXML( os, comment, charset );
    }

    /**
     * Lookups use the wrapped instance, so its own default Properties chain is honoured; a missing
     * key with no default yields null, or defaultValue in the two-argument form.
     */
    @Override
    public String getProperty( String key )
    {
        return mProperties.getProperty( key );
    }

    @Override
    public String getProperty( String key, String defaultValue )
    {
        return mProperties.getProperty( key, defaultValue );
    }

    @Override
    public Enumeration<?> propertyNames()
    {
        return mProperties.propertyNames();
    }

    /**
     * The names come back behind Collections.unmodifiableSet, so add and remove calls on the
     * returned set throw instead of altering anything.
     */
    @Override
    public Set<String> stringPropertyNames()
    {
        return Collections.unmodifiableSet( mProperties.stringPropertyNames() );
    }

    @Override
    public void list( PrintStream out )
    {
        mProperties.list( out );
    }

    @Override
    public void list( PrintWriter out )
    {
        mProperties.list( out );
    }

    @Override
    public int size()
    {
        return mProperties.size();
    }

    @Override
    public boolean isEmpty()
    {
        return mProperties.isEmpty();
    }

    /**
     * keys and elements return the wrapped Enumerations directly; Enumeration offers no remove
     * method, so no wrapper is needed.
     */
    @Override
    public Enumeration<Object> keys()
    {
        return mProperties.keys();
    }

    @Override
    public Enumeration<Object> elements()
    {
        return mProperties.elements();
    }

    @Override
    public boolean contains( Object value )
    {
        return mProperties.contains( value );
    }

    @Override
    public boolean containsValue( Object value )
    {
        return mProperties.containsValue( value );
    }

    @Override
    public boolean containsKey( Object key )
    {
        return mProperties.containsKey( key );
    }

    @Override
    public Object get( Object key )
    {
        return mProperties.get( key );
    }

    @Override
    public synchronized Object put( Object key, Object value )
    {
        throw immutable();
    }

    @Override
    public synchronized Object remove( Object key )
    {
        throw immutable();
    }

    @Override
    public synchronized void putAll( Map<?, ?> t )
    {
        throw immutable();
    }

    @Override
    public synchronized void clear()
    {
        throw immutable();
    }

    @Override
    public String toString()
    {
        return mProperties.toString();
    }

    /**
     * keySet, values and entrySet wrap the live views of mProperties, so they reflect later
     * changes made to the wrapped object, while add and remove calls made through them throw.
     */
    @Override
    public Set<Object> keySet()
    {
        return Collections.unmodifiableSet( mProperties.keySet() );
    }

    @Override
    public Collection<Object> values()
    {
        return Collections.unmodifiableCollection( mProperties.values() );
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet()
    {
        return Collections.unmodifiableSet( mProperties.entrySet() );
    }

    /**
     * Equality holds only against another ImmutableProperties whose wrapped contents are equal; a
     * plain Properties with the same entries compares unequal here, and hashCode is taken from the
     * wrapped contents.
     */
    @Override
    public boolean equals( Object o )
    {
        return o instanceof ImmutableProperties && mProperties.equals( ((ImmutableProperties)o).mProperties );
    }

    @Override
    public int hashCode()
    {
        return mProperties.hashCode();
    }

    @Override
    public Object getOrDefault( Object key, Object defaultValue )
    {
        return mProperties.getOrDefault( key, defaultValue );
    }

    @Override
    public void forEach( BiConsumer<? super Object, ? super Object> action )
    {
        mProperties.forEach( action );
    }

    /**
     * The default Map methods such as replaceAll, putIfAbsent, replace, compute and merge are
     * overridden as well, since their inherited forms would write into this object.
     */
    @Override
    public void replaceAll( BiFunction<? super Object, ? super Object, ?> function )
    {
        throw immutable();
    }

    @Override
    public Object putIfAbsent( Object key, Object value )
    {
        throw immutable();
    }

    @Override
    public boolean remove( Object key, Object value )
    {
        throw immutable();
    }

    @Override
    public boolean replace( Object key, Object oldValue, Object newValue )
    {
        throw immutable();
    }

    @Override
    public Object replace( Object key, Object value )
    {
        throw immutable();
    }

    @Override
    public Object computeIfAbsent( Object key, Function<? super Object, ?> mappingFunction )
    {
        throw immutable();
    }

    @Override
    public Object computeIfPresent( Object key, BiFunction<? super Object, ? super Object, ?> remappingFunction )
    {
        throw immutable();
    }

    @Override
    public Object compute( Object key, BiFunction<? super Object, ? super Object, ?> remappingFunction )
    {
        throw immutable();
    }

    @Override
    public Object merge( Object key, Object value, BiFunction<? super Object, ? super Object, ?> remappingFunction )
    {
        throw immutable();
    }

    /**
     * rehash is refused like every other operation that would restructure the table.
     */
    @Override
    protected void rehash()
    {
        throw immutable();
    }

    /**
     * Cloning throws instead of producing a copy; a modifiable copy can be built by feeding
     * forEach into a new Properties.
     */
    @Override
    public Object clone()
    {
        throw immutable();
    }
}

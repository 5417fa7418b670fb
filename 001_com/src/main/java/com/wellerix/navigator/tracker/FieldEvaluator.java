package com.wellerix.navigator.tracker;

import com.google.common.annotations.VisibleForTesting;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Evaluates fields from an event object using Java Bean reflection.
 * Field names should be the name of the event's property specified within
 * the getter/setter documented by the standard spec for JavaBeans.
 */
@VisibleForTesting
public class FieldEvaluator {

  /**
   * Type id used in TrackerConfig JSON for plain field evaluators.
   */
  public static final String JSON_TYPE = "value";

  /**
   * Caches the getter resolved from the first evaluated object's class. Objects of another class
   * still use that method, so invoke fails for them.
   */
  private final AtomicReference<Method> getter = new AtomicReference<Method>();
  private String name;

  public FieldEvaluator() { }

  public FieldEvaluator(String name) {
    this.name = name;
  }

  /**
   * gets the object referred to by the getter attribute on the event object specified.
   *
   * @param o an event from which to retrieve the attribute value.
   * @return the attribute specified by the field. This may be null
   */
  public Object eval(Object o) {
    // Two threads may both resolve the getter; both find the same method, so the race is benign.
    if (getter.get() == null) {
      try {
        getter.set(findGetter(o.getClass()));
      } catch (NoSuchMethodException nsme) {
        String fmt = "No property '%s' in class '%s'.";
        throw new IllegalArgumentException(
            String.format(fmt, name, o.getClass().getName()), nsme);
      } catch (IntrospectionException ie) {
        // this exception would be some kind of serious reflection type problem.
        // allow this to bubble up as a runtime exception.
        throw new RuntimeException(ie);
      }
    }

    try {
      return getter.get().invoke(o);
    } catch (IllegalAccessException iae) {
      // the getter was found through bean introspection, so this is not expected.
      throw new RuntimeException(iae);
    } catch (InvocationTargetException ite) {
      // if this is some kind of runtime exception, then throw that.
      // otherwise the impl of the getter has thrown a checked exception,
      // which is wrapped in a runtime exception and bubbled up.
      if (ite.getCause() instanceof RuntimeException) {
        // Unwraps the getter's own runtime exception so callers see the original type.
        throw (RuntimeException) ite.getCause();
      } else {
        throw new RuntimeException(ite.getCause());
      }

    } catch (Exception e) {
      // throw up any other kind of exception as a run time.
      throw new RuntimeException("Field evaluation failed on " + o + " for field " + name,
          e);
    }
  }

  public void setName(String name) {
    this.name = name;
    // Clears the cached getter so the next eval resolves the new property name.
    getter.set(null);
  }

  public String getName() {
    return name;
  }

  /**
   * validates whether the given event class can be evaluated by this instance
   * (i.e. it has a readable property with this evaluator's name).
   *
   * @param klass the class of an instance of an event object.
   * @throws Exception when validation fails.
   */
  void validate(Class<?> klass) throws Exception {
    findGetter(klass);
  }

  /**
   * finds the getter used to represent a particular JavaBeans property.
   */
  private Method findGetter(Class<?> klass) throws IntrospectionException,
      NoSuchMethodException {
    // finds the getter for property named by name using the standard methods of interogating
    // the class.
    BeanInfo info = Introspector.getBeanInfo(klass);
    if (info.getPropertyDescriptors() == null) {
      throw new NoSuchMethodException(name);
    }
    for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
      // Property names follow JavaBeans decapitalization, so getEventTime maps to "eventTime".
      if (name.equals(pd.getName())) {
        if (pd.getReadMethod() == null) {
          throw new NoSuchMethodException(name);
        }
        return pd.getReadMethod();
      }
    }
    // if it gets this far without finding a read method, then there isn't a readable
    // property with the requested name. bail instead with a no such method exception.
    throw new NoSuchMethodException(name);
  }

}

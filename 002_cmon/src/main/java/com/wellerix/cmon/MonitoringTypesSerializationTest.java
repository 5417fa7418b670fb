/*
 * Uses reflection to check that each monitoring type in SERIALIZABLE_MONITORING_TYPES follows the
 * Jackson conventions these types share. One test asserts the class-level annotations. The other
 * builds a SerializableClassInfo per class with collectClassInfo, then runs verifyField on each
 * instance field, which removes names from membersMarkedAsSerializable as they are matched. Any
 * annotated field or method left at the end has no backing field and fails the test. The public
 * getAllJsonProperty helpers are separate utilities that return annotated getters or setters made
 * accessible.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.RoleDirectoryFreeSpaceMonitorParams;
import com.wellerix.cmon.kaiser.RoleDirectoryMonitorParams;
import com.wellerix.cmon.kaiser.RoleDirectoryPolicy;
import com.wellerix.cmon.kaiser.RoleTypeMonitorParams;
import com.wellerix.cmon.kaiser.SingletonRoleMonitorParams;
import com.wellerix.cmon.kaiser.SubjectType;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.junit.Assert;
import org.junit.Test;

public class MonitoringTypesSerializationTest {

  private static class SerializableClassInfo {
    Set<String> membersMarkedAsSerializable = Sets.newHashSet();
    Map<String, Method> methods = Maps.newHashMap();
    Map<String, Set<Method>> accessorMap = Maps.newHashMap();
  };
  /**
   * Serves both as the list of classes under test and as allowed member types, so these types may
   * be nested inside one another.
   */
  private static final ImmutableSet<Class<?>> SERIALIZABLE_MONITORING_TYPES =
    ImmutableSet.of(
        TimeSeriesAttribute.class, TimeSeriesEntityType.class, TimeSeriesEntityType.NameComponent.class,
        SubjectType.class,
        SingletonRoleMonitorParams.class, RoleTypeMonitorParams.class,
        RoleDirectoryPolicy.class, RoleDirectoryMonitorParams.class, RoleDirectoryFreeSpaceMonitorParams.class
    );
  /**
   * Matched by exact Class, so a getter declared to return Map or ArrayList fails even though
   * SortedMap and List are listed.
   */
  private static final ImmutableSet<Class<?>> NATIVE_SERIALIZABLE_TYPES =
    ImmutableSet.of(short.class, int.class, long.class, float.class, double.class, boolean.class, byte.class, char.class,
         String.class, SortedMap.class, SortedSet.class, List.class, ImmutableList.class, Integer.class, RangeMap.class,
         Release.class);

  @Test
  public void testClassAnnotationConformToConventions() {
    for (Class<?> clazz : SERIALIZABLE_MONITORING_TYPES) {
      verifyClassAnnotations(clazz);
    }
  }

  /**
   * We need to make sure all getters have @JsonProperty annotation
   */
  @Test
  public void allMembersAreExposed() throws Exception {
    for (Class<?> clazz : SERIALIZABLE_MONITORING_TYPES) {
      SerializableClassInfo info = collectClassInfo(clazz);

      for (Field field : clazz.getDeclaredFields()) {
        // skip static fields - they should be internal string constants
        // and may contain some serializable data types.
        if (Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        verifyField(field, info);
      }
      // A leftover name is an annotated member not tied to any checked field, for example an
      // annotated getter whose attribute name matches no field.
      Assert.assertTrue("Not all fields accounted for: " + Joiner.on(",").join(info.membersMarkedAsSerializable),
          info.membersMarkedAsSerializable.isEmpty());
    }
  }

  /**
   * Collects the serializable members and getter/setter pairs of a class.
   */
  private SerializableClassInfo collectClassInfo(Class<?> clazz) {
    SerializableClassInfo ret = new SerializableClassInfo();

    // Collect serializable fields; we still need to assert that all
    // of them are serialized.
    for (Field field : clazz.getDeclaredFields()) {
      JsonProperty serialized = field.getAnnotation(JsonProperty.class);
      if (null != serialized) {
        ret.membersMarkedAsSerializable.add(field.getName());
      }
    }

    // Collect methods that need to be checked
    for (Method method : clazz.getDeclaredMethods()) {
      ret.methods.put(method.getName(), method);
      JsonProperty serialized = method.getAnnotation(JsonProperty.class);
      if (null != serialized) {
        // A name already in the set means an overload or a same-named field was annotated earlier,
        // which fails here.
        Assert.assertFalse(ret.membersMarkedAsSerializable.contains(method.getName()));
        ret.membersMarkedAsSerializable.add(method.getName());

        // If this is a getter or setter, collect pairs
        if (method.getName().startsWith("get") ||
            method.getName().startsWith("set")) {

          String attributeName = null;
          // With no explicit name, the attribute comes from the method name: "getFooBar" drops
          // "get" to leave "FooBar", then its first letter is lower-cased to give "fooBar".
          if (serialized.value().isEmpty()) {
            char[] chars = method.getName().substring(3).toCharArray();
            chars[0] = Character.toLowerCase(chars[0]);
            attributeName = new String(chars);
          } else {
            // An explicit @JsonProperty value is used as is, so it must equal the field name for
            // getAccessors to find these methods.
            attributeName = serialized.value();
          }
          Set<Method> accessors = ret.accessorMap.get(attributeName);
          if (null == accessors) {
            accessors = Sets.newHashSet();
            ret.accessorMap.put(attributeName, accessors);
          }
          Assert.assertFalse(accessors.contains(method));
          accessors.add(method);
        }
      }
    }
    return ret;
  }

  private void verifyField(Field field, SerializableClassInfo info) {
    JsonIgnore ignored = field.getAnnotation(JsonIgnore.class);
    // Returns before removing anything, so annotated accessors of an ignored field stay in
    // membersMarkedAsSerializable and fail the final check.
    if (null != ignored) {
      // ignored field does not matter - it is sole responsibility of the implementer
      return;
    }

    Set<Method> accessors = getAccessors(field, info);
    JsonProperty serialized = field.getAnnotation(JsonProperty.class);
    if (null != serialized) {
      // An annotated field is the property itself; a field without the annotation must instead be
      // exposed through its accessors.
      verifySerializableField(field, accessors);
      info.membersMarkedAsSerializable.remove(field.getName());
    } else {
      verifyNonSerializableField(field, accessors);
      // If field is not serializable, we should remove the check for the accessors,
      // if any, those fields will be tested
      for (Method method : accessors) {
        info.membersMarkedAsSerializable.remove(method.getName());
      }
    }
  }

  private void verifyNonSerializableField(Field field, Set<Method> accessors) {
    // Only annotated methods reach accessorMap, so a non-annotated field needs two annotated
    // methods mapped to its name, and the annotation assertion below then holds for each.
    Assert.assertEquals("We expect exactly one getter and one setter for field: " + field.getName(), 2, accessors.size());
    for (Method method : accessors) {
      JsonProperty serialized = method.getAnnotation(JsonProperty.class);
      Assert.assertNotNull(method.getName(), serialized);
      // make sure that getter is valid
      if (method.getName().startsWith("get")) {
        Class<?> returnType = method.getReturnType();
        Assert.assertNotNull(method.getName(), returnType);
        // Unlike verifySerializableField, this does not accept enums unless they are listed in one
        // of the two sets.
        Assert.assertTrue(
            "Method " + method.getName() +
            " has unsupported type: " + returnType.getSimpleName(),
            SERIALIZABLE_MONITORING_TYPES.contains(returnType) ||
            NATIVE_SERIALIZABLE_TYPES.contains(returnType));
        Type type = method.getGenericReturnType();
        if (type instanceof ParameterizedType) {
          ParameterizedType parameterizedType = (ParameterizedType) type;
          // The raw return type passed the check above; this checks its generic type arguments,
          // such as the String in List<String>.
          verifyParameterizeType(parameterizedType, method);
        }
        continue;
      }
      // make sure that setter is valid
      Class<?> returnType = method.getReturnType();
      Assert.assertEquals(method.getName(), void.class, returnType);

      Class<?>[] args = method.getParameterTypes();
      Assert.assertNotNull(method.getName(), args);
      Assert.assertEquals("Setter should have exactly one argument", 1, args.length);
    }
  }

  private void verifyParameterizeType(ParameterizedType parameterizedType, Method method) {
    // Walks type arguments recursively. For List<SortedMap<String, Integer>>, the SortedMap
    // argument recurses and its String and Integer arguments are each checked against the two
    // sets. Wildcards and type variables are neither Class nor ParameterizedType, so they fail.
    for (Type genericType : parameterizedType.getActualTypeArguments()) {
      if (genericType instanceof Class) {
        Class<?> classType = (Class<?>) genericType;
        Assert.assertTrue("Method " + method.getName() +
            " has unsupported type: " + classType.getSimpleName(),
            SERIALIZABLE_MONITORING_TYPES.contains(classType) ||
            NATIVE_SERIALIZABLE_TYPES.contains(classType));
      } else if (genericType instanceof ParameterizedType) {
        verifyParameterizeType((ParameterizedType) genericType, method);
      } else {
        Assert.fail("Unsupported generic type: " + genericType + " for method " + method.getName());
      }
    }
  }

  private void verifySerializableField(Field field, Set<Method> accessors) {
    // make sure field is annotated appropriately
    Assert.assertTrue(field.getName(),
        (SERIALIZABLE_MONITORING_TYPES.contains(field.getType()) ||
         NATIVE_SERIALIZABLE_TYPES.contains(field.getType()) || field.getType().isEnum()));

    // accessorMap holds only annotated methods, so any accessor found here fails: an annotated
    // field must not also have an annotated getter or setter under the same name.
    for (Method method : accessors) {
      JsonProperty serialized = method.getAnnotation(JsonProperty.class);
      Assert.assertNull(method.getName(), serialized);
    }
  }

  private Set<Method> getAccessors(Field field, SerializableClassInfo info) {
    String fieldName = field.getName();
    // Returns the shared set held in accessorMap, or a fresh empty set when no annotated accessor
    // maps to the field; callers only read it.
    if (info.accessorMap.containsKey(fieldName)) {
      return info.accessorMap.get(fieldName);
    }
    return Sets.newHashSet();
  }

  // verify all the common annotations are set correct
  private void verifyClassAnnotations(Class<?> clazz) {
    // @JsonAutoDetect
    JsonAutoDetect autoDetectAnnotation = clazz.getAnnotation(JsonAutoDetect.class);
    Assert.assertNotNull(autoDetectAnnotation);
    // With every auto-detect visibility set to NONE, Jackson sees only explicitly annotated
    // members, which is why the checks above require @JsonProperty on whatever is exposed.
    Assert.assertEquals(JsonAutoDetect.Visibility.NONE, autoDetectAnnotation.creatorVisibility());
    Assert.assertEquals(JsonAutoDetect.Visibility.NONE, autoDetectAnnotation.fieldVisibility());
    Assert.assertEquals(JsonAutoDetect.Visibility.NONE, autoDetectAnnotation.getterVisibility());
    Assert.assertEquals(JsonAutoDetect.Visibility.NONE, autoDetectAnnotation.isGetterVisibility());
    Assert.assertEquals(JsonAutoDetect.Visibility.NONE, autoDetectAnnotation.setterVisibility());

    // @JsonIgnoreProperties
    JsonIgnoreProperties ignoreAnnotation = clazz.getAnnotation(JsonIgnoreProperties.class);
    Assert.assertNotNull(ignoreAnnotation);
    // ignoreUnknown lets JSON with extra properties deserialize instead of failing, which
    // TimeSeriesAttributeTest.testUnknownProperties exercises.
    Assert.assertTrue(ignoreAnnotation.ignoreUnknown());
  }

  public static List<Method> getAllJsonPropertySetters(Class<?> clazz) {
    return getAllJsonPropertyMethodsWithPrefix(clazz, "set");
  }

  public static List<Method> getAllJsonPropertyGetters(Class<?> clazz) {
    return getAllJsonPropertyMethodsWithPrefix(clazz, "get");
  }

  public static List<Method> getAllJsonPropertyMethodsWithPrefix(Class<?> clazz, String prefix) {
    List<Method> ret = Lists.<Method>newArrayList();
    // Only methods declared on clazz itself are scanned, not inherited ones, and the name prefix
    // is the only test for getter or setter.
    for (Method method : clazz.getDeclaredMethods()) {
      JsonProperty serialized = method.getAnnotation(JsonProperty.class);
      if (null != serialized && method.getName().startsWith(prefix)) {
        // we should be able to access this setter
        method.setAccessible(true);
        ret.add(method);
      }
    }
    return ret;
  }
}

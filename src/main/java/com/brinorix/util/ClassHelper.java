/*
 * Reflection helpers: looking up a class's own field, turning a generic Type into its Class, and
 * finding which classes a subclass chain supplies for a generic base class's type parameters.
 * getTypeArguments calls getClass at each step of its walk up the superclass chain and again on
 * every resolved argument.
 */
package com.brinorix.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassHelper
{
	private ClassHelper() {
	}

	/**
	 * Only fields declared by clazz itself are searched, not inherited ones; a missing field or a
	 * refused lookup gives null.
	 */
	public static Field getField(Class<?> clazz, String fieldName) {
		try {
			return clazz.getDeclaredField(fieldName);
		}
		catch(SecurityException e) {
			return null;
		}
		catch(NoSuchFieldException e) {
			return null;
		}
	}

	/**
	 * Type variables and wildcards give null; a generic array such as List<String>[] maps to
	 * List[] through the class of a zero-length array.
	 */
	public static Class<?> getClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		else if (type instanceof ParameterizedType) {
			return getClass(((ParameterizedType) type).getRawType());
		}
		else if (type instanceof GenericArrayType) {
			Type componentType = ((GenericArrayType) type).getGenericComponentType();
			Class<?> componentClass = getClass(componentType);

			if (componentClass != null )
				return Array.newInstance(componentClass, 0).getClass();

			return null;
		}
		else
			return null;
	}

	public static <T> List<Class<?>> getTypeArguments(Class<T> baseClass, Class<? extends T> childClass) {
		// Maps each type variable met on the way up to the type supplied for it. Example: with
		// class C<U> extends A<U> and class D extends C<Integer>, asking for (A, D) moves from D
		// to C<Integer>, records U to Integer, moves to A<U> and stops, then resolves U and
		// returns [Integer].
		Map<Type, Type> resolvedTypes = new HashMap<>();
		Type type = childClass;

		while ( ! getClass(type).equals(baseClass) ) {
			if (type instanceof Class) {
				type = ((Class<?>) type).getGenericSuperclass();
			} else {
				ParameterizedType parameterizedType = (ParameterizedType) type;
				Class<?> rawType = (Class<?>) parameterizedType.getRawType();

				Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
				TypeVariable<?>[] typeParameters = rawType.getTypeParameters();
				for (int i = 0; i < actualTypeArguments.length; i++) {
					resolvedTypes.put(typeParameters[i], actualTypeArguments[i]);
				}

				if (!rawType.equals(baseClass)) {
					type = rawType.getGenericSuperclass();
				}
			}
		}

		Type[] actualTypeArguments;
		if ( type instanceof Class ) {
			actualTypeArguments = ((Class<?>)type).getTypeParameters();
		}
		else {
			actualTypeArguments = ((ParameterizedType) type).getActualTypeArguments();
		}

		List<Class<?>> actualTypes = new ArrayList<>();
		for (Type baseType : actualTypeArguments) {
			// Mappings are followed until an unmapped type is reached; a parameter the chain never
			// binds stays a type variable and adds null.
			while (resolvedTypes.containsKey(baseType)) {
				baseType = resolvedTypes.get(baseType);
			}
			actualTypes.add(ClassHelper.getClass(baseType));
		}

		return actualTypes;
	}
}

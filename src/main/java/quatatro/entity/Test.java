/*
 * Uses reflection to list each public field of TestDTO and print, for each, whether its type is a
 * DTO, whether it is a Collection, whether its generic type arguments include a DTO, and which
 * annotations it carries with their attribute values. main drives the loop and calls the private
 * helpers in turn.
 */
package quatatro.entity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

public class Test {
	public static void main(String args[]) {
		Class<TestDTO> c = TestDTO.class;
		Field[] fields = c.getFields();
		for (int i = 0; i < fields.length; i++) {
			System.out.println("Field " + fields[i].getName() + " :");
			System.out.println("   isDTO=" + hasParent(fields[i].getType(), DTO.class));
			System.out.println("   isCollection="
					+ hasParent(fields[i].getType(), Collection.class));
			System.out.println("   hasDTOParameter="
					+ implementsDTOParameter(fields[i].getGenericType()));
			System.out.println("   hasAnnotations=" + hasAnnotations(fields[i]));
			printAnnotations(fields[i]);

		}
	}

	private static boolean hasAnnotations(Field field) {
		if (field.getAnnotations().length > 0) {
			return true;
		}
		return false;
	}

	private static void printAnnotations(Field field) {
		Annotation[] ans = field.getAnnotations();
		for (int i = 0; i < ans.length; i++) {
			Class<?> at = ans[i].annotationType();
			System.out.println("   Annotation " + at.getName());
			Method[] af = at.getDeclaredMethods();
			for (int j = 0; j < af.length; j++) {
				try {
					// Each annotation attribute is a no-argument method, so invoking it on the
					// annotation returns the value; exceptions are caught so the remaining
					// attributes still print.
					System.out.println("       Attribut: " + af[j].getName() + "=" + af[j].invoke(ans[i], null)
							+ "  of type " + af[j].getGenericReturnType());
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * Returns true when type is parent or a subtype of it, and false if either is null; for
	 * example, the vdto field gives true against Collection.
	 */
	private static boolean hasParent(Class<?> type, Class<?> parent) {
		if (type != null && parent != null) {
			if (parent.isAssignableFrom(type)) {
				return true;
			}
		}
		return false;
	}

	private static boolean implementsDTOParameter(Type type) {
		if (type instanceof ParameterizedType) {
			// Each type argument is cast to Class, so Vector<DTO> yields true and List<String>
			// yields false.
			for (Type parameterizedType : ((ParameterizedType)type).getActualTypeArguments()) {
				if (hasParent((Class<?>)parameterizedType, DTO.class)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}
}

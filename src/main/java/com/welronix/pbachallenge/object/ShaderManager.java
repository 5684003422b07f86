/*
 * Builds each GL shader program lazily and caches one per ShaderProgramType, and separately hands
 * out a matching ProgramConfig for each type. Callers reach it through the shared instance.
 * getProgram looks up a per-ordinal array under the instance lock, compiles the program on the
 * first request and returns the cached Program after that. Each case pairs vertex and fragment
 * shader sources with the attribute and uniform names that program uses. Several types reuse the
 * pixel_light sources and differ only by the #define lines passed to Shader. Those lines switch on
 * the bump or specular map paths, and those types add the matching names.
 */
package com.welronix.pbachallenge.object;

import com.welronix.pbachallenge.object.programconfig.BlackbeardsCoveLightingConfig;
import com.welronix.pbachallenge.object.programconfig.BlackbeardsCoveWaterReflectionConfig;
import com.welronix.pbachallenge.object.programconfig.CosmicPinFixedLightingConfig;
import com.welronix.pbachallenge.object.programconfig.CosmicPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.GildedPinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.Lane51BeamConfig;
import com.welronix.pbachallenge.object.programconfig.Lane51PinConfig;
import com.welronix.pbachallenge.object.programconfig.PowerArrowConfig;
import com.welronix.pbachallenge.object.programconfig.ProgramConfig;
import com.welronix.pbachallenge.object.programconfig.ReflectiveFloorConfig;
import com.welronix.pbachallenge.object.programconfig.SpacePinLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardBumpMapLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardBumpSpecMapLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardLightingConfig;
import com.welronix.pbachallenge.object.programconfig.StandardSpecMapLightingConfig;
import com.welronix.pbachallenge.object.programconfig.TransparentCutoutConfig;
import com.welronix.pbachallenge.object.programconfig.TropicalWaterConfig;
import com.welronix.pbachallenge.object.programconfig.VintageConfig;
import com.welronix.ui.gl.Program;
import com.welronix.ui.gl.Shader;
import com.welronix.util.Assert;

public class ShaderManager
{
	/**
	 * Created in the static initializer, so every caller shares one cache of compiled programs.
	 */
	private static ShaderManager instance = new ShaderManager();
	/**
	 * Sized from the enum, so each constant's ordinal is a valid slot. Slots stay null until their
	 * type is first requested.
	 */
	private Program[] programs = new Program[ShaderProgramType.values().length];

	public static ShaderManager getInstance()
	{
		return instance;
	}

	/**
	 * The lookup and the store happen inside one lock, so two threads asking for the same type at
	 * once compile it only once and both get the same Program. If createProgram yields null, the
	 * slot stays null and the next call tries again.
	 */
	public Program getProgram(ShaderProgramType type)
	{
		synchronized (this)
		{
			Program program = programs[type.ordinal()];
			if (program == null)
			{
				program = programs[type.ordinal()] = createProgram(type);
			}

			return program;
		}
	}

	/**
	 * Each case builds a vertex and a fragment Shader from named sources. It then builds a Program
	 * from them plus two name arrays: the first lists vertex inputs and the second lists uniforms.
	 * The names must match what the shader sources declare.
	 */
	private Program createProgram(ShaderProgramType type)
	{
		switch (type)
		{

			case STANDARD_LIGHTING:
			{
				// This is the base lit, textured path; the bump, spec and bump-spec variants below
				// compile these same two sources with extra defines.
				Shader vertexShader = new Shader("pixel_light.vs");
				Shader fragmentShader = new Shader("pixel_light.fs");
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0", }, new String[] {
						"cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix", "cs_NormalMatrix", "pba_KeyLightPosition", "pba_KeyShininess",
						"pba_RimLightPosition", "pba_diffuseColor", "pba_ambientColor", "pba_specularColor", "texture", });
			}

			case GILDED_PIN_LIGHTING:
			{
				Shader vertexShader = new Shader("goldpin.vs");
				Shader fragmentShader = new Shader("goldpin.fs");
				// Unlike the standard path, there are no texture coordinates or texture uniform,
				// and it adds recenter and undo-camera-rotation uniforms.
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_Normal", }, new String[] {
						"cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix", "cs_NormalMatrix", "pba_KeyLightPosition", "pba_KeyShininess",
						"pba_RimLightPosition", "pba_diffuseColor", "pba_ambientColor", "pba_specularColor", "pba_recenter",
						"pba_UndoCameraRotation", });
			}

			case COSMIC_PIN_LIGHTING:
			{
				Shader vertexShader = new Shader("cosmic_pin.vs");
				Shader fragmentShader = new Shader("cosmic_pin.fs");
				// Only vertex and normal inputs, with a reduced uniform list: there is no
				// model-view matrix, shininess or specular color.
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_Normal", }, new String[] {
						"cs_ModelViewProjectionMatrix", "cs_NormalMatrix", "pba_KeyLightPosition", "pba_RimLightPosition", "pba_diffuseColor", "pba_ambientColor", });
			}

			case COSMIC_PIN_FIXED_LIGHTING:
			{
				Shader vertexShader = new Shader("cosmic_pin_fixed.vs");
				Shader fragmentShader = new Shader("cosmic_pin_fixed.fs");
				// Takes a per-vertex color input instead of diffuse and ambient color uniforms.
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_Normal", "cs_Color", }, new String[] {
						"cs_ModelViewProjectionMatrix", "cs_NormalMatrix", "pba_KeyLightPosition", "pba_RimLightPosition", });
			}

			case STANDARD_BUMP_MAP_LIGHTING:
			{
				// Both stages get the same define so they agree on the bump path. Tangent and
				// bitangent inputs plus the bump texture and height uniforms are added to the
				// standard lists.
				Shader vertexShader = new Shader("pixel_light.vs", "#define BUMPMAP");
				Shader fragmentShader = new Shader("pixel_light.fs", "#define BUMPMAP");
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0", "pba_Tangent", "pba_Bitangent", }, new String[] {
						"cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix", "cs_NormalMatrix", "pba_KeyLightPosition", "pba_KeyShininess",
						"pba_RimLightPosition", "pba_diffuseColor", "pba_ambientColor", "pba_specularColor", "texture", "pba_BumpTexture", "pba_BumpHeight", });
			}

			case SPACE_PIN_LIGHTING:
			{
				// Reuses the standard vertex shader with its own fragment shader, and adds
				// dissolve amount and time uniforms to the standard uniform list.
				Shader vertexShader = new Shader("pixel_light.vs");
				Shader fragmentShader = new Shader("space_pin.fs");
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0", }, new String[] {
						"cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix", "cs_NormalMatrix", "pba_KeyLightPosition", "pba_KeyShininess",
						"pba_RimLightPosition", "pba_diffuseColor", "pba_ambientColor", "pba_specularColor", "texture", "pba_dissolveAmount",
						"pba_time", });
			}

			case POWER_ARROW:
			{
				Shader vertexShader = new Shader("arrow_top.vs");
				Shader fragmentShader = new Shader("arrow_top.fs");
				// Only position and texture coordinates are fed in, and the power cutoff point is
				// the sole uniform besides the matrix.
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_MultiTexCoord0", }, new String[] { "cs_ModelViewProjectionMatrix",
						"pba_PowerCutoffPoint", });
			}

			case STANDARD_SPEC_MAP_LIGHTING:
			{
				// A specular map alone needs no tangent inputs, so the attribute list matches the
				// standard one and only the spec texture uniform is added.
				Shader vertexShader = new Shader("pixel_light.vs", "#define SPECMAP");
				Shader fragmentShader = new Shader("pixel_light.fs", "#define SPECMAP");
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0", }, new String[] {
						"cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix", "cs_NormalMatrix", "pba_KeyLightPosition", "pba_KeyShininess",
						"pba_RimLightPosition", "pba_diffuseColor", "pba_ambientColor", "pba_specularColor", "texture", "pba_SpecTexture", });
			}

			case STANDARD_BUMP_SPEC_MAP_LIGHTING:
			{
				// With both defines, the attribute list equals the bump variant's, and the
				// uniforms are the bump list plus the spec texture.
				Shader vertexShader = new Shader("pixel_light.vs", "#define BUMPMAP", "#define SPECMAP");
				Shader fragmentShader = new Shader("pixel_light.fs", "#define BUMPMAP", "#define SPECMAP");
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0", "pba_Tangent", "pba_Bitangent", }, new String[] {
						"cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix", "cs_NormalMatrix", "pba_KeyLightPosition", "pba_KeyShininess",
						"pba_RimLightPosition", "pba_diffuseColor", "pba_ambientColor", "pba_specularColor", "texture", "pba_BumpTexture", "pba_BumpHeight", "pba_SpecTexture", });
			}

			case BLACKBEARDS_COVE_WATER_LIGHTING:
			{
				Shader vertexShader = new Shader("water.vs");
				Shader fragmentShader = new Shader("water.fs");
				// Has no plain texture uniform. It adds bump scroll time and separate rim
				// shininess and rim specular color to the lighting uniforms.
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0", }, new String[] {
						"cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix", "cs_NormalMatrix", "pba_KeyLightPosition", "pba_KeyShininess",
						"pba_RimLightPosition", "pba_diffuseColor", "pba_ambientColor", "pba_specularColor", "pba_BumpTexture", "pba_BumpHeight", "pba_BumpScrollTime",
						"pba_RimShininess", "pba_RimSpecularColor" });
			}

			case BLACKBEARDS_COVE_CAUSTIC_REFLECTION:
			{
				Shader vertexShader = new Shader("water_reflection.vs");
				Shader fragmentShader = new Shader("water_reflection.fs");
				// Its name lists are identical to TROPICAL_WATER's; only the shader sources
				// differ.
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_MultiTexCoord0" }, new String[] {
						"cs_ModelViewProjectionMatrix", "pba_NextTexture", "pba_TextureCombineAmount" });
			}

			case REFLECTIVE_FLOOR:
			{
				Shader vertexShader = new Shader("reflective_floor.vs");
				Shader fragmentShader = new Shader("reflective_floor.fs");
				// Takes reflection and normal map textures plus bump height and floor opacity,
				// with no lighting uniforms.
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_MultiTexCoord0" }, new String[] {
						"cs_ModelViewProjectionMatrix", "pba_ReflectionTexture", "pba_NormalMap", "pba_BumpHeight", "pba_FloorOpacity" });
			}

			case LANE_51_BEAM:
			{
				Shader vertexShader = new Shader("lane51_beam.vs");
				Shader fragmentShader = new Shader("lane51_beam.fs");
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_MultiTexCoord0" }, new String[] {
						"cs_ModelViewProjectionMatrix", "pba_Time" });
			}

			case LANE_51_PIN:
			{
				Shader vertexShader = new Shader("lane51_pin.vs");
				Shader fragmentShader = new Shader("lane51_pin.fs");
				// Uses the standard lighting names but replaces the texture uniform with a noise
				// texture and a time value.
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_Normal", "cs_MultiTexCoord0" }, new String[] { 
						"cs_ModelViewProjectionMatrix", "cs_ModelViewMatrix", "cs_NormalMatrix", "pba_KeyLightPosition", "pba_KeyShininess",
						"pba_RimLightPosition", "pba_diffuseColor", "pba_ambientColor", "pba_specularColor", "pba_NoiseTexture", "pba_Time" });
			}

			case TRANSPARENT_CUTOUT:
			{
				Shader vertexShader = new Shader("transparent_cutout.vs");
				Shader fragmentShader = new Shader("transparent_cutout.fs");
				// The smallest program: only the combined matrix is passed as a uniform.
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_MultiTexCoord0" }, new String[] {
						"cs_ModelViewProjectionMatrix" });
			}
			
			case TROPICAL_WATER:
			{
				Shader vertexShader = new Shader("tropical_water.vs");
				Shader fragmentShader = new Shader("tropical_water.fs");
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_MultiTexCoord0" }, new String[] {
						"cs_ModelViewProjectionMatrix", "pba_NextTexture", "pba_TextureCombineAmount" });
			}

			case VINTAGE:
			{
				Shader vertexShader = new Shader("vintage.vs");
				Shader fragmentShader = new Shader("vintage.fs");
				// Adds a texture matrix, a transition percentage and time to the combined matrix.
				return new Program(vertexShader, fragmentShader, new String[] { "cs_Vertex", "cs_MultiTexCoord0" }, new String[] {
						"cs_ModelViewProjectionMatrix", "pba_TextureMatrix", "pba_TransitionPct", "pba_Time" });
			}
		}

		// Reached only for a constant without a case; getProgram then stores this null in the
		// cache slot.
		return null;
	}

	/**
	 * Unlike getProgram, nothing is cached here: every call returns a new config object that the
	 * caller owns.
	 */
	public ProgramConfig createConfigForProgram(ShaderProgramType type)
	{
		switch (type)
		{
			case STANDARD_LIGHTING:
				return new StandardLightingConfig();

			case GILDED_PIN_LIGHTING:
				return new GildedPinLightingConfig();

			case COSMIC_PIN_LIGHTING:
				return new CosmicPinLightingConfig();

			case COSMIC_PIN_FIXED_LIGHTING:
				return new CosmicPinFixedLightingConfig();

			case STANDARD_BUMP_MAP_LIGHTING:
				return new StandardBumpMapLightingConfig();

			case SPACE_PIN_LIGHTING:
				return new SpacePinLightingConfig();

			case POWER_ARROW:
				return new PowerArrowConfig();

			case STANDARD_SPEC_MAP_LIGHTING:
				return new StandardSpecMapLightingConfig();

			case STANDARD_BUMP_SPEC_MAP_LIGHTING:
				return new StandardBumpSpecMapLightingConfig();

			case BLACKBEARDS_COVE_WATER_LIGHTING:
				return new BlackbeardsCoveLightingConfig();
				
			case BLACKBEARDS_COVE_CAUSTIC_REFLECTION:
				return new BlackbeardsCoveWaterReflectionConfig();
				
			case REFLECTIVE_FLOOR:
				return new ReflectiveFloorConfig();
				
			case LANE_51_BEAM:
				return new Lane51BeamConfig();
				
			case LANE_51_PIN:
				return new Lane51PinConfig();
				
			case TRANSPARENT_CUTOUT:
				return new TransparentCutoutConfig();
			
			case TROPICAL_WATER:
				return new TropicalWaterConfig();
			
			case VINTAGE:
				return new VintageConfig();

			default:
				// All seventeen constants have cases above, so this branch is taken only if a
				// constant is added without one.
				Assert.fail("Invalid type %s", type); //$NON-NLS-1$

		}
		// Returned only when Assert.fail comes back without throwing.
		return null;
	}

	/**
	 * Ordinal order picks each constant's slot in the programs array. A new constant needs a case
	 * in both switch statements, or it gets a null program or fails the assertion.
	 */
	public enum ShaderProgramType
	{
		STANDARD_LIGHTING, GILDED_PIN_LIGHTING, COSMIC_PIN_LIGHTING, COSMIC_PIN_FIXED_LIGHTING, STANDARD_BUMP_MAP_LIGHTING, SPACE_PIN_LIGHTING, POWER_ARROW, STANDARD_SPEC_MAP_LIGHTING, STANDARD_BUMP_SPEC_MAP_LIGHTING, BLACKBEARDS_COVE_WATER_LIGHTING, BLACKBEARDS_COVE_CAUSTIC_REFLECTION, REFLECTIVE_FLOOR, LANE_51_BEAM, LANE_51_PIN, TRANSPARENT_CUTOUT, TROPICAL_WATER, VINTAGE
	};

}

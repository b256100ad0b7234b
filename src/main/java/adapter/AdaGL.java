/*
 * AdaGL wraps OpenGL ES 2.0 behind an object that caches render state and applies it lazily.
 * Setters for matrices, color, per-index vec4 and mat4 uniforms, the viewport and the blend, cull
 * and depth-test modes only record values and flag them as pending. checkStateApply runs right
 * before each drawArrays and drawElements call, uploads whatever is pending to the current
 * program, and then clears the pending marks. createProgram stores a Location of uniform locations
 * for each linked program, keyed by program id. setProgram copies that Location into the instance
 * fields and marks every uniform pending, so the new program receives the full state on its next
 * draw.
 */
package adapter;

import android.opengl.GLES20;

import core.Matrix4;
import core.NumObj;
import core.Program;
import core.Quaternion;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;

public final class AdaGL
{
  /**
   * The AGL_ values mirror the numeric OpenGL ES enums, so they can be passed straight to the
   * GLES20 calls below. Many _OES names share the number of their core name; for example,
   * AGL_FRAMEBUFFER_OES and AGL_FRAMEBUFFER are both 36160.
   */
  public static final int AGL_ALWAYS                                           = 519;
  public static final int AGL_3DC_XY_AMD                                       = 34810;
  public static final int AGL_3DC_X_AMD                                        = 34809;
  public static final int AGL_ACTIVE_ATTRIBUTES                                = 35721;
  public static final int AGL_ACTIVE_ATTRIBUTE_MAX_LENGTH                      = 35722;
  public static final int AGL_ACTIVE_TEXTURE                                   = 34016;
  public static final int AGL_ACTIVE_UNIFORMS                                  = 35718;
  public static final int AGL_ACTIVE_UNIFORM_MAX_LENGTH                        = 35719;
  public static final int AGL_ALIASED_LINE_WIDTH_RANGE                         = 33902;
  public static final int AGL_ALIASED_POINT_SIZE_RANGE                         = 33901;
  public static final int AGL_ALPHA                                            = 6406;
  public static final int AGL_ALPHA_BITS                                       = 3413;
  public static final int AGL_ARRAY_BUFFER                                     = 34962;
  public static final int AGL_ARRAY_BUFFER_BINDING                             = 34964;
  public static final int AGL_ATC_RGBA_EXPLICIT_ALPHA_AMD                      = 35987;
  public static final int AGL_ATC_RGBA_INTERPOLATED_ALPHA_AMD                  = 34798;
  public static final int AGL_ATC_RGB_AMD                                      = 35986;
  public static final int AGL_ATTACHED_SHADERS                                 = 35717;
  public static final int AGL_BACK                                             = 1029;
  public static final int AGL_BGRA                                             = 32993;
  public static final int AGL_BLEND                                            = 3042;
  public static final int AGL_BLEND_COLOR                                      = 32773;
  public static final int AGL_BLEND_DST_ALPHA                                  = 32970;
  public static final int AGL_BLEND_DST_ALPHA_OES                              = 32970;
  public static final int AGL_BLEND_DST_RGB                                    = 32968;
  public static final int AGL_BLEND_DST_RGB_OES                                = 32968;
  public static final int AGL_BLEND_EQUATION                                   = 32777;
  public static final int AGL_BLEND_EQUATION_ALPHA                             = 34877;
  public static final int AGL_BLEND_EQUATION_ALPHA_OES                         = 34877;
  public static final int AGL_BLEND_EQUATION_OES                               = 32777;
  public static final int AGL_BLEND_EQUATION_RGB                               = 32777;
  public static final int AGL_BLEND_EQUATION_RGB_OES                           = 32777;
  public static final int AGL_BLEND_SRC_ALPHA                                  = 32971;
  public static final int AGL_BLEND_SRC_ALPHA_OES                              = 32971;
  public static final int AGL_BLEND_SRC_RGB                                    = 32969;
  public static final int AGL_BLEND_SRC_RGB_OES                                = 32969;
  public static final int AGL_BLUE_BITS                                        = 3412;
  public static final int AGL_BOOL                                             = 35670;
  public static final int AGL_BOOL_VEC2                                        = 35671;
  public static final int AGL_BOOL_VEC3                                        = 35672;
  public static final int AGL_BOOL_VEC4                                        = 35673;
  public static final int AGL_BUFFER_ACCESS_OES                                = 35003;
  public static final int AGL_BUFFER_MAPPED_OES                                = 35004;
  public static final int AGL_BUFFER_MAP_POINTER_OES                           = 35005;
  public static final int AGL_BUFFER_SIZE                                      = 34660;
  public static final int AGL_BUFFER_USAGE                                     = 34661;
  public static final int AGL_BYTE                                             = 5120;
  public static final int AGL_CCW                                              = 2305;
  public static final int AGL_CLAMP_TO_EDGE                                    = 33071;
  public static final int AGL_COLOR_ATTACHMENT0                                = 36064;
  public static final int AGL_COLOR_ATTACHMENT0_OES                            = 36064;
  public static final int AGL_COLOR_BUFFER_BIT                                 = 16384;
  public static final int AGL_COLOR_CLEAR_VALUE                                = 3106;
  public static final int AGL_COLOR_WRITEMASK                                  = 3107;
  public static final int AGL_COMPILE_STATUS                                   = 35713;
  public static final int AGL_COMPRESSED_RGBA_ASTC_4x4                         = 37808;
  public static final int AGL_COMPRESSED_RGBA_ASTC_5x5                         = 37810;
  public static final int AGL_COMPRESSED_TEXTURE_FORMATS                       = 34467;
  public static final int AGL_CONSTANT_ALPHA                                   = 32771;
  public static final int AGL_CONSTANT_COLOR                                   = 32769;
  public static final int AGL_CULL_FACE                                        = 2884;
  public static final int AGL_CULL_FACE_MODE                                   = 2885;
  public static final int AGL_CURRENT_PALETTE_MATRIX_OES                       = 34883;
  public static final int AGL_CURRENT_PROGRAM                                  = 35725;
  public static final int AGL_CURRENT_VERTEX_ATTRIB                            = 34342;
  public static final int AGL_CW                                               = 2304;
  public static final int AGL_DECR                                             = 7683;
  public static final int AGL_DECR_WRAP                                        = 34056;
  public static final int AGL_DECR_WRAP_OES                                    = 34056;
  public static final int AGL_DELETE_STATUS                                    = 35712;
  public static final int AGL_DEPTH24_STENCIL8_OES                             = 35056;
  public static final int AGL_DEPTH_ATTACHMENT                                 = 36096;
  public static final int AGL_DEPTH_ATTACHMENT_OES                             = 36096;
  public static final int AGL_DEPTH_BITS                                       = 3414;
  public static final int AGL_DEPTH_BUFFER_BIT                                 = 256;
  public static final int AGL_DEPTH_CLEAR_VALUE                                = 2931;
  public static final int AGL_DEPTH_COMPONENT                                  = 6402;
  public static final int AGL_DEPTH_COMPONENT16                                = 33189;
  public static final int AGL_DEPTH_COMPONENT16_OES                            = 33189;
  public static final int AGL_DEPTH_COMPONENT24_OES                            = 33190;
  public static final int AGL_DEPTH_COMPONENT32_OES                            = 33191;
  public static final int AGL_DEPTH_FUNC                                       = 2932;
  public static final int AGL_DEPTH_RANGE                                      = 2928;
  public static final int AGL_DEPTH_STENCIL_ATTACHMENT                         = 33306;
  public static final int AGL_DEPTH_STENCIL_OES                                = 34041;
  public static final int AGL_DEPTH_TEST                                       = 2929;
  public static final int AGL_DEPTH_WRITEMASK                                  = 2930;
  public static final int AGL_DITHER                                           = 3024;
  public static final int AGL_DONT_CARE                                        = 4352;
  public static final int AGL_DST_ALPHA                                        = 772;
  public static final int AGL_DST_COLOR                                        = 774;
  public static final int AGL_DYNAMIC_DRAW                                     = 35048;
  public static final int AGL_ELEMENT_ARRAY_BUFFER                             = 34963;
  public static final int AGL_ELEMENT_ARRAY_BUFFER_BINDING                     = 34965;
  public static final int AGL_EQUAL                                            = 514;
  public static final int AGL_ETC1_RGB8_OES                                    = 36196;
  public static final int AGL_ETC2_RGB8_OES                                    = 37492;
  public static final int AGL_ETC2_RGBA8_OES                                   = 37496;
  public static final int AGL_EXTENSIONS                                       = 7939;
  public static final int AGL_FALSE                                            = 0;
  public static final int AGL_FASTEST                                          = 4353;
  public static final int AGL_FIXED                                            = 5132;
  public static final int AGL_FIXED_OES                                        = 5132;
  public static final int AGL_FLOAT                                            = 5126;
  public static final int AGL_FLOAT_MAT2                                       = 35674;
  public static final int AGL_FLOAT_MAT3                                       = 35675;
  public static final int AGL_FLOAT_MAT4                                       = 35676;
  public static final int AGL_FLOAT_VEC2                                       = 35664;
  public static final int AGL_FLOAT_VEC3                                       = 35665;
  public static final int AGL_FLOAT_VEC4                                       = 35666;
  public static final int AGL_FRAGMENT_SHADER                                  = 35632;
  public static final int AGL_FRAMEBUFFER                                      = 36160;
  public static final int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME               = 36049;
  public static final int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME_OES           = 36049;
  public static final int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE               = 36048;
  public static final int AGL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE_OES           = 36048;
  public static final int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE     = 36051;
  public static final int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE_OES = 36051;
  public static final int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL             = 36050;
  public static final int AGL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL_OES         = 36050;
  public static final int AGL_FRAMEBUFFER_BINDING                              = 36006;
  public static final int AGL_FRAMEBUFFER_BINDING_OES                          = 36006;
  public static final int AGL_FRAMEBUFFER_COMPLETE                             = 36053;
  public static final int AGL_FRAMEBUFFER_COMPLETE_OES                         = 36053;
  public static final int AGL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT                = 36054;
  public static final int AGL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_OES            = 36054;
  public static final int AGL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS                = 36057;
  public static final int AGL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_OES            = 36057;
  public static final int AGL_FRAMEBUFFER_INCOMPLETE_FORMATS_OES               = 36058;
  public static final int AGL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT        = 36055;
  public static final int AGL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_OES    = 36055;
  public static final int AGL_FRAMEBUFFER_OES                                  = 36160;
  public static final int AGL_FRAMEBUFFER_UNSUPPORTED                          = 36061;
  public static final int AGL_FRAMEBUFFER_UNSUPPORTED_OES                      = 36061;
  public static final int AGL_FRONT                                            = 1028;
  public static final int AGL_FRONT_AND_BACK                                   = 1032;
  public static final int AGL_FRONT_FACE                                       = 2886;
  public static final int AGL_FUNC_ADD                                         = 32774;
  public static final int AGL_FUNC_ADD_OES                                     = 32774;
  public static final int AGL_FUNC_REVERSE_SUBTRACT                            = 32779;
  public static final int AGL_FUNC_REVERSE_SUBTRACT_OES                        = 32779;
  public static final int AGL_FUNC_SUBTRACT                                    = 32778;
  public static final int AGL_FUNC_SUBTRACT_OES                                = 32778;
  public static final int AGL_GENERATE_MIPMAP_HINT                             = 33170;
  public static final int AGL_GEQUAL                                           = 518;
  public static final int AGL_GREATER                                          = 516;
  public static final int AGL_GREEN_BITS                                       = 3411;
  public static final int AGL_HIGH_FLOAT                                       = 36338;
  public static final int AGL_HIGH_INT                                         = 36341;
  public static final int AGL_IMPLEMENTATION_COLOR_READ_FORMAT                 = 35739;
  public static final int AGL_IMPLEMENTATION_COLOR_READ_TYPE                   = 35738;
  public static final int AGL_INCR                                             = 7682;
  public static final int AGL_INCR_WRAP                                        = 34055;
  public static final int AGL_INCR_WRAP_OES                                    = 34055;
  public static final int AGL_INFO_LOG_LENGTH                                  = 35716;
  public static final int AGL_INT                                              = 5124;
  public static final int AGL_INT_VEC2                                         = 35667;
  public static final int AGL_INT_VEC3                                         = 35668;
  public static final int AGL_INT_VEC4                                         = 35669;
  public static final int AGL_INVALID_ENUM                                     = 1280;
  public static final int AGL_INVALID_FRAMEBUFFER_OPERATION                    = 1286;
  public static final int AGL_INVALID_FRAMEBUFFER_OPERATION_OES                = 1286;
  public static final int AGL_INVALID_OPERATION                                = 1282;
  public static final int AGL_INVALID_VALUE                                    = 1281;
  public static final int AGL_INVERT                                           = 5386;
  public static final int AGL_KEEP                                             = 7680;
  public static final int AGL_LEQUAL                                           = 515;
  public static final int AGL_LESS                                             = 513;
  public static final int AGL_LINEAR                                           = 9729;
  public static final int AGL_LINEAR_MIPMAP_LINEAR                             = 9987;
  public static final int AGL_LINEAR_MIPMAP_NEAREST                            = 9985;
  public static final int AGL_LINES                                            = 1;
  public static final int AGL_LINE_LOOP                                        = 2;
  public static final int AGL_LINE_STRIP                                       = 3;
  public static final int AGL_LINE_WIDTH                                       = 2849;
  public static final int AGL_LINK_STATUS                                      = 35714;
  public static final int AGL_LOW_FLOAT                                        = 36336;
  public static final int AGL_LOW_INT                                          = 36339;
  public static final int AGL_LUMINANCE                                        = 6409;
  public static final int AGL_LUMINANCE_ALPHA                                  = 6410;
  public static final int AGL_MATRIX_INDEX_ARRAY_BUFFER_BINDING_OES            = 35742;
  public static final int AGL_MATRIX_INDEX_ARRAY_OES                           = 34884;
  public static final int AGL_MATRIX_INDEX_ARRAY_POINTER_OES                   = 34889;
  public static final int AGL_MATRIX_INDEX_ARRAY_SIZE_OES                      = 34886;
  public static final int AGL_MATRIX_INDEX_ARRAY_STRIDE_OES                    = 34888;
  public static final int AGL_MATRIX_INDEX_ARRAY_TYPE_OES                      = 34887;
  public static final int AGL_MATRIX_PALETTE_OES                               = 34880;
  public static final int AGL_MAX_COMBINED_TEXTURE_IMAGE_UNITS                 = 35661;
  public static final int AGL_MAX_CUBE_MAP_TEXTURE_SIZE                        = 34076;
  public static final int AGL_MAX_CUBE_MAP_TEXTURE_SIZE_OES                    = 34076;
  public static final int AGL_MAX_FRAGMENT_UNIFORM_VECTORS                     = 36349;
  public static final int AGL_MAX_PALETTE_MATRICES_OES                         = 34882;
  public static final int AGL_MAX_RENDERBUFFER_SIZE                            = 34024;
  public static final int AGL_MAX_RENDERBUFFER_SIZE_OES                        = 34024;
  public static final int AGL_MAX_TEXTURE_IMAGE_UNITS                          = 34930;
  public static final int AGL_MAX_TEXTURE_MAX_ANISOTROPY_EXT                   = 34047;
  public static final int AGL_MAX_TEXTURE_SIZE                                 = 3379;
  public static final int AGL_MAX_VARYING_VECTORS                              = 36348;
  public static final int AGL_MAX_VERTEX_ATTRIBS                               = 34921;
  public static final int AGL_MAX_VERTEX_TEXTURE_IMAGE_UNITS                   = 35660;
  public static final int AGL_MAX_VERTEX_UNIFORM_VECTORS                       = 36347;
  public static final int AGL_MAX_VERTEX_UNITS_OES                             = 34468;
  public static final int AGL_MAX_VIEWPORT_DIMS                                = 3386;
  public static final int AGL_MEDIUM_FLOAT                                     = 36337;
  public static final int AGL_MEDIUM_INT                                       = 36340;
  public static final int AGL_MIRRORED_REPEAT                                  = 33648;
  public static final int AGL_MIRRORED_REPEAT_OES                              = 33648;
  public static final int AGL_MODELVIEW_MATRIX_FLOAT_AS_INT_BITS_OES           = 35213;
  public static final int AGL_NEAREST                                          = 9728;
  public static final int AGL_NEAREST_MIPMAP_LINEAR                            = 9986;
  public static final int AGL_NEAREST_MIPMAP_NEAREST                           = 9984;
  public static final int AGL_NEVER                                            = 512;
  public static final int AGL_NICEST                                           = 4354;
  public static final int AGL_NONE                                             = 0;
  public static final int AGL_NONE_OES                                         = 0;
  public static final int AGL_NORMAL_MAP_OES                                   = 34065;
  public static final int AGL_NOTEQUAL                                         = 517;
  public static final int AGL_NO_ERROR                                         = 0;
  public static final int AGL_NUM_COMPRESSED_TEXTURE_FORMATS                   = 34466;
  public static final int AGL_NUM_SHADER_BINARY_FORMATS                        = 36345;
  public static final int AGL_ONE                                              = 1;
  public static final int AGL_ONE_MINUS_CONSTANT_ALPHA                         = 32772;
  public static final int AGL_ONE_MINUS_CONSTANT_COLOR                         = 32770;
  public static final int AGL_ONE_MINUS_DST_ALPHA                              = 773;
  public static final int AGL_ONE_MINUS_DST_COLOR                              = 775;
  public static final int AGL_ONE_MINUS_SRC_ALPHA                              = 771;
  public static final int AGL_ONE_MINUS_SRC_COLOR                              = 769;
  public static final int AGL_OUT_OF_MEMORY                                    = 1285;
  public static final int AGL_PACK_ALIGNMENT                                   = 3333;
  public static final int AGL_POINTS                                           = 0;
  public static final int AGL_POLYGON_OFFSET_FACTOR                            = 32824;
  public static final int AGL_POLYGON_OFFSET_FILL                              = 32823;
  public static final int AGL_POLYGON_OFFSET_UNITS                             = 10752;
  public static final int AGL_PROJECTION_MATRIX_FLOAT_AS_INT_BITS_OES          = 35214;
  public static final int AGL_RED_BITS                                         = 3410;
  public static final int AGL_REFLECTION_MAP_OES                               = 34066;
  public static final int AGL_RENDERBUFFER                                     = 36161;
  public static final int AGL_RENDERBUFFER_ALPHA_SIZE                          = 36179;
  public static final int AGL_RENDERBUFFER_ALPHA_SIZE_OES                      = 36179;
  public static final int AGL_RENDERBUFFER_BINDING                             = 36007;
  public static final int AGL_RENDERBUFFER_BINDING_OES                         = 36007;
  public static final int AGL_RENDERBUFFER_BLUE_SIZE                           = 36178;
  public static final int AGL_RENDERBUFFER_BLUE_SIZE_OES                       = 36178;
  public static final int AGL_RENDERBUFFER_DEPTH_SIZE                          = 36180;
  public static final int AGL_RENDERBUFFER_DEPTH_SIZE_OES                      = 36180;
  public static final int AGL_RENDERBUFFER_GREEN_SIZE                          = 36177;
  public static final int AGL_RENDERBUFFER_GREEN_SIZE_OES                      = 36177;
  public static final int AGL_RENDERBUFFER_HEIGHT                              = 36163;
  public static final int AGL_RENDERBUFFER_HEIGHT_OES                          = 36163;
  public static final int AGL_RENDERBUFFER_INTERNAL_FORMAT                     = 36164;
  public static final int AGL_RENDERBUFFER_INTERNAL_FORMAT_OES                 = 36164;
  public static final int AGL_RENDERBUFFER_OES                                 = 36161;
  public static final int AGL_RENDERBUFFER_RED_SIZE                            = 36176;
  public static final int AGL_RENDERBUFFER_RED_SIZE_OES                        = 36176;
  public static final int AGL_RENDERBUFFER_STENCIL_SIZE                        = 36181;
  public static final int AGL_RENDERBUFFER_STENCIL_SIZE_OES                    = 36181;
  public static final int AGL_RENDERBUFFER_WIDTH                               = 36162;
  public static final int AGL_RENDERBUFFER_WIDTH_OES                           = 36162;
  public static final int AGL_RENDERER                                         = 7937;
  public static final int AGL_REPEAT                                           = 10497;
  public static final int AGL_REPLACE                                          = 7681;
  public static final int AGL_RGB                                              = 6407;
  public static final int AGL_RGB565                                           = 36194;
  public static final int AGL_RGB565_OES                                       = 36194;
  public static final int AGL_RGB5_A1                                          = 32855;
  public static final int AGL_RGB5_A1_OES                                      = 32855;
  public static final int AGL_RGB8_OES                                         = 32849;
  public static final int AGL_RGBA                                             = 6408;
  public static final int AGL_RGBA4                                            = 32854;
  public static final int AGL_RGBA4_OES                                        = 32854;
  public static final int AGL_RGBA8_OES                                        = 32856;
  public static final int AGL_SAMPLER_2D                                       = 35678;
  public static final int AGL_SAMPLER_CUBE                                     = 35680;
  public static final int AGL_SAMPLES                                          = 32937;
  public static final int AGL_SAMPLE_ALPHA_TO_COVERAGE                         = 32926;
  public static final int AGL_SAMPLE_BUFFERS                                   = 32936;
  public static final int AGL_SAMPLE_COVERAGE                                  = 32928;
  public static final int AGL_SAMPLE_COVERAGE_INVERT                           = 32939;
  public static final int AGL_SAMPLE_COVERAGE_VALUE                            = 32938;
  public static final int AGL_SCISSOR_BOX                                      = 3088;
  public static final int AGL_SCISSOR_TEST                                     = 3089;
  public static final int AGL_SHADER_BINARY_FORMATS                            = 36344;
  public static final int AGL_SHADER_COMPILER                                  = 36346;
  public static final int AGL_SHADER_SOURCE_LENGTH                             = 35720;
  public static final int AGL_SHADER_TYPE                                      = 35663;
  public static final int AGL_SHADING_LANGUAGE_VERSION                         = 35724;
  public static final int AGL_SHORT                                            = 5122;
  public static final int AGL_SRC_ALPHA                                        = 770;
  public static final int AGL_SRC_ALPHA_SATURATE                               = 776;
  public static final int AGL_SRC_COLOR                                        = 768;
  public static final int AGL_STATIC_DRAW                                      = 35044;
  public static final int AGL_STENCIL_ATTACHMENT                               = 36128;
  public static final int AGL_STENCIL_ATTACHMENT_OES                           = 36128;
  public static final int AGL_STENCIL_BACK_FAIL                                = 34817;
  public static final int AGL_STENCIL_BACK_FUNC                                = 34816;
  public static final int AGL_STENCIL_BACK_PASS_DEPTH_FAIL                     = 34818;
  public static final int AGL_STENCIL_BACK_PASS_DEPTH_PASS                     = 34819;
  public static final int AGL_STENCIL_BACK_REF                                 = 36003;
  public static final int AGL_STENCIL_BACK_VALUE_MASK                          = 36004;
  public static final int AGL_STENCIL_BACK_WRITEMASK                           = 36005;
  public static final int AGL_STENCIL_BITS                                     = 3415;
  public static final int AGL_STENCIL_BUFFER_BIT                               = 1024;
  public static final int AGL_STENCIL_CLEAR_VALUE                              = 2961;
  public static final int AGL_STENCIL_FAIL                                     = 2964;
  public static final int AGL_STENCIL_FUNC                                     = 2962;
  public static final int AGL_STENCIL_INDEX                                    = 6401;
  public static final int AGL_STENCIL_INDEX1_OES                               = 36166;
  public static final int AGL_STENCIL_INDEX4_OES                               = 36167;
  public static final int AGL_STENCIL_INDEX8                                   = 36168;
  public static final int AGL_STENCIL_INDEX8_OES                               = 36168;
  public static final int AGL_STENCIL_PASS_DEPTH_FAIL                          = 2965;
  public static final int AGL_STENCIL_PASS_DEPTH_PASS                          = 2966;
  public static final int AGL_STENCIL_REF                                      = 2967;
  public static final int AGL_STENCIL_TEST                                     = 2960;
  public static final int AGL_STENCIL_VALUE_MASK                               = 2963;
  public static final int AGL_STENCIL_WRITEMASK                                = 2968;
  public static final int AGL_STREAM_DRAW                                      = 35040;
  public static final int AGL_SUBPIXEL_BITS                                    = 3408;
  public static final int AGL_TEXTURE                                          = 5890;
  public static final int AGL_TEXTURE0                                         = 33984;
  public static final int AGL_TEXTURE1                                         = 33985;
  public static final int AGL_TEXTURE10                                        = 33994;
  public static final int AGL_TEXTURE11                                        = 33995;
  public static final int AGL_TEXTURE12                                        = 33996;
  public static final int AGL_TEXTURE13                                        = 33997;
  public static final int AGL_TEXTURE14                                        = 33998;
  public static final int AGL_TEXTURE15                                        = 33999;
  public static final int AGL_TEXTURE16                                        = 34000;
  public static final int AGL_TEXTURE17                                        = 34001;
  public static final int AGL_TEXTURE18                                        = 34002;
  public static final int AGL_TEXTURE19                                        = 34003;
  public static final int AGL_TEXTURE2                                         = 33986;
  public static final int AGL_TEXTURE20                                        = 34004;
  public static final int AGL_TEXTURE21                                        = 34005;
  public static final int AGL_TEXTURE22                                        = 34006;
  public static final int AGL_TEXTURE23                                        = 34007;
  public static final int AGL_TEXTURE24                                        = 34008;
  public static final int AGL_TEXTURE25                                        = 34009;
  public static final int AGL_TEXTURE26                                        = 34010;
  public static final int AGL_TEXTURE27                                        = 34011;
  public static final int AGL_TEXTURE28                                        = 34012;
  public static final int AGL_TEXTURE29                                        = 34013;
  public static final int AGL_TEXTURE3                                         = 33987;
  public static final int AGL_TEXTURE30                                        = 34014;
  public static final int AGL_TEXTURE31                                        = 34015;
  public static final int AGL_TEXTURE4                                         = 33988;
  public static final int AGL_TEXTURE5                                         = 33989;
  public static final int AGL_TEXTURE6                                         = 33990;
  public static final int AGL_TEXTURE7                                         = 33991;
  public static final int AGL_TEXTURE8                                         = 33992;
  public static final int AGL_TEXTURE9                                         = 33993;
  public static final int AGL_TEXTURE_2D                                       = 3553;
  public static final int AGL_TEXTURE_BINDING_2D                               = 32873;
  public static final int AGL_TEXTURE_BINDING_CUBE_MAP                         = 34068;
  public static final int AGL_TEXTURE_BINDING_CUBE_MAP_OES                     = 34068;
  public static final int AGL_TEXTURE_CROP_RECT_OES                            = 35741;
  public static final int AGL_TEXTURE_CUBE_MAP                                 = 34067;
  public static final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_X                      = 34070;
  public static final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_X_OES                  = 34070;
  public static final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Y                      = 34072;
  public static final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Y_OES                  = 34072;
  public static final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Z                      = 34074;
  public static final int AGL_TEXTURE_CUBE_MAP_NEGATIVE_Z_OES                  = 34074;
  public static final int AGL_TEXTURE_CUBE_MAP_OES                             = 34067;
  public static final int AGL_TEXTURE_CUBE_MAP_POSITIVE_X                      = 34069;
  public static final int AGL_TEXTURE_CUBE_MAP_POSITIVE_X_OES                  = 34069;
  public static final int AGL_TEXTURE_CUBE_MAP_POSITIVE_Y                      = 34071;
  public static final int AGL_TEXTURE_CUBE_MAP_POSITIVE_Y_OES                  = 34071;
  public static final int AGL_TEXTURE_CUBE_MAP_POSITIVE_Z                      = 34073;
  public static final int AGL_TEXTURE_CUBE_MAP_POSITIVE_Z_OES                  = 34073;
  public static final int AGL_TEXTURE_GEN_MODE_OES                             = 9472;
  public static final int AGL_TEXTURE_GEN_STR_OES                              = 36192;
  public static final int AGL_TEXTURE_MAG_FILTER                               = 10240;
  public static final int AGL_TEXTURE_MATRIX_FLOAT_AS_INT_BITS_OES             = 35215;
  public static final int AGL_TEXTURE_MAX_ANISOTROPY_EXT                       = 34046;
  public static final int AGL_TEXTURE_MIN_FILTER                               = 10241;
  public static final int AGL_TEXTURE_WRAP_S                                   = 10242;
  public static final int AGL_TEXTURE_WRAP_T                                   = 10243;
  public static final int AGL_TRIANGLES                                        = 4;
  public static final int AGL_TRIANGLE_FAN                                     = 6;
  public static final int AGL_TRIANGLE_STRIP                                   = 5;
  public static final int AGL_TRUE                                             = 1;
  public static final int AGL_UNPACK_ALIGNMENT                                 = 3317;
  public static final int AGL_UNSIGNED_BYTE                                    = 5121;
  public static final int AGL_UNSIGNED_INT                                     = 5125;
  public static final int AGL_UNSIGNED_INT_24_8_OES                            = 34042;
  public static final int AGL_UNSIGNED_SHORT                                   = 5123;
  public static final int AGL_UNSIGNED_SHORT_4_4_4_4                           = 32819;
  public static final int AGL_UNSIGNED_SHORT_5_5_5_1                           = 32820;
  public static final int AGL_UNSIGNED_SHORT_5_6_5                             = 33635;
  public static final int AGL_VALIDATE_STATUS                                  = 35715;
  public static final int AGL_VENDOR                                           = 7936;
  public static final int AGL_VERSION                                          = 7938;
  public static final int AGL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING               = 34975;
  public static final int AGL_VERTEX_ATTRIB_ARRAY_ENABLED                      = 34338;
  public static final int AGL_VERTEX_ATTRIB_ARRAY_NORMALIZED                   = 34922;
  public static final int AGL_VERTEX_ATTRIB_ARRAY_POINTER                      = 34373;
  public static final int AGL_VERTEX_ATTRIB_ARRAY_SIZE                         = 34339;
  public static final int AGL_VERTEX_ATTRIB_ARRAY_STRIDE                       = 34340;
  public static final int AGL_VERTEX_ATTRIB_ARRAY_TYPE                         = 34341;
  public static final int AGL_VERTEX_SHADER                                    = 35633;
  public static final int AGL_VIEWPORT                                         = 2978;
  public static final int AGL_WEIGHT_ARRAY_BUFFER_BINDING_OES                  = 34974;
  public static final int AGL_WEIGHT_ARRAY_OES                                 = 34477;
  public static final int AGL_WEIGHT_ARRAY_POINTER_OES                         = 34476;
  public static final int AGL_WEIGHT_ARRAY_SIZE_OES                            = 34475;
  public static final int AGL_WEIGHT_ARRAY_STRIDE_OES                          = 34474;
  public static final int AGL_WEIGHT_ARRAY_TYPE_OES                            = 34473;
  public static final int AGL_WRITE_ONLY_OES                                   = 35001;
  public static final int AGL_ZERO                                             = 0;

  /**
   * These three counts fix the lengths of the uniform name tables, the per-program location arrays
   * and the pending-value arrays. Raising one changes how many uni_TextureN, uni_ArgN or uni_MatN
   * locations each program looks up at link time.
   */
  public static final int  MaxArgs           = 6;
  public static final int  MaxTextures       = 8;
  public static final int  MaxMats           = 4;
  /**
   * The set*Mode methods compare mode numbers only against zero: 0 asks for the capability to be
   * switched off, and any positive value asks for it to be on. checkStateApply then chooses the GL
   * function for the modes its switch knows; a positive value missing from the switch enables the
   * capability but sets no function.
   */
  public static final int  BlendMode_Disabled    = 0;
  public static final int  BlendMode_Transparent = 1;
  public static final int  BlendMode_Bright      = 2;
  public static final int  BlendMode_Dark        = 3;

  public static boolean UseVertexArray;

  /**
   * checkStateApply maps each positive test mode to the glDepthFunc of the same name; Disabled
   * turns GL_DEPTH_TEST off.
   */
  public static final int  TestMode_Disabled         = 0;
  public static final int  TestMode_LEqual           = 1;
  public static final int  TestMode_GEqual           = 2;
  public static final int  TestMode_Greater          = 3;
  public static final int  TestMode_Less             = 4;
  public static final int  TestMode_Equal            = 5;

  /**
   * Front and Back name the faces that are culled, passed to glCullFace as GL_FRONT and GL_BACK.
   */
  public static final int  CullMode_Disabled         = 0;
  public static final int  CullMode_Front            = 1;
  public static final int  CullMode_Back             = 2;

  /**
   * Shaders must declare uniforms with exactly these names for Location to find them. A name the
   * shader lacks or never uses gets location -1, and its upload is skipped.
   */
  public static final String UNI_MatrixProjectionViewModel = "uni_MatrixProjectionViewModel";
  public static final String UNI_MatrixProjectionView      = "uni_MatrixProjectionView";
  public static final String UNI_MatrixIViewModel          = "uni_MatrixIViewModel";
  public static final String UNI_MatrixViewModel           = "uni_MatrixViewModel";
  public static final String UNI_MatrixProjection          = "uni_MatrixProjection";
  public static final String UNI_MatrixModel               = "uni_MatrixModel";
  public static final String UNI_Color                     = "uni_Color";

  /**
   * The static block below fills this with uni_Texture0 to uni_Texture7, and setProgram points
   * uni_TextureN at texture unit N.
   */
  public static final String[] UNI_Texture = new String[MaxTextures];

  static {
    for( int i = 0 ; i < MaxTextures ; i++ ) {
      UNI_Texture[i] = "uni_Texture" + i;
    }
  }

  /**
   * uni_Arg0 to uni_Arg5; each is uploaded as one vec4 from argValues.
   */
  public static final String[] UNI_Arg = new String[MaxArgs];
  static {
    for( int i = 0 ; i < MaxArgs ; i++ ) {
      UNI_Arg[i] = "uni_Arg"+i;
    }
  }

  /**
   * uni_Mat0 to uni_Mat3; each is uploaded as one mat4 from modelMatrices.
   */
  public static final String[] UNI_Mat = new String[MaxMats];
  static {
    for( int i = 0 ; i < MaxMats ; i++ ) {
      UNI_Mat[i] = "uni_Mat"+i;
    }
  }

  /**
   * Holds uniform locations for each linked program, keyed by program id. createProgram adds
   * entries and deleteProgram removes them, so a program linked any other way has no entry, and
   * setProgram then keeps the previous program's locations.
   */
  public HashMap<NumObj,Location> programLocations = new HashMap<NumObj,Location>();
  /**
   * One mutable key serves every lookup and removal, so setProgram and deleteProgram allocate
   * nothing. It must never be stored in the map itself, because its value changes on each use.
   */
  public NumObj reusableKey = new NumObj( 0 );

  // Render state: [0] change pending, [1] enable (1) / disable (-1) request,
  // [2] mode change request, [3] requested mode, [4] applied mode
  public int[] blendState;
  /**
   * Uses the same five-slot layout as blendState; setCullMode fills it and checkStateApply
   * consumes it.
   */
  public int[] cullState;
  /**
   * Same five-slot layout again, applied to GL_DEPTH_TEST and glDepthFunc.
   */
  public int[] testState;

  /**
   * Locations of uni_TextureN, uni_ArgN and uni_MatN in the current program, with -1 where the
   * program lacks them. checkStateApply and the has* methods read these.
   */
  public int[] textureUniforms;
  public int[] argUniforms;
  public int[] matUniforms;

  /**
   * Inverse of viewMatrix, kept in step by setViewMatrix and both projection setups.
   * checkStateApply and getModelMatrix multiply it by viewModelMatrix to recover the model matrix.
   */
  public Matrix4 viewInverseMatrix;
  /**
   * Shared result matrix for every product in this class. getModelMatrix returns it, so its
   * content is overwritten by the next getModelMatrix call or by the next draw that uploads
   * matrices.
   */
  public Matrix4 scratchMatrix;

  /**
   * Each pushViewPort stores four ints (x, y, width, height), so 32 slots allow eight nested
   * pushes. viewportStackSize counts ints, not levels.
   */
  public int[] viewportStack;
  public int viewportStackSize = 0;

  /**
   * Locations of the named matrix and color uniforms in the current program, copied in by
   * Location.restore. A negative value makes checkStateApply skip that upload.
   */
  public int mvpUniform;
  public int projectionViewUniform;
  public int invViewModelUniform;
  public int viewModelUniform;
  public int projectionUniform;
  public int modelUniform;
  public int colorUniform;

  /**
   * This is the viewport requested by the constructor or the viewport stack. checkStateApply
   * compares it with the applied* copy and calls glViewport only when the two differ.
   */
  public int viewportX;
  public int viewportY;
  public int viewportWidth;
  public int viewportHeight;
  // false while the current viewport still has to be applied
  public boolean viewportDirty;

  /**
   * Last viewport actually sent by checkStateApply. These fields start at 0, so the first draw
   * sends the constructor's viewport again even though the constructor already called glViewport.
   */
  public int appliedViewportX;
  public int appliedViewportY;
  public int appliedViewportWidth;
  public int appliedViewportHeight;

  // false while the matrix / color uniforms still have to be uploaded
  public boolean matricesDirty;
  /**
   * Same inverted sense as matricesDirty: false means uni_Color still has to be sent.
   */
  public boolean colorDirty;

  /**
   * Per-index pending flags with the same inverted sense: false marks argValues[i] or
   * modelMatrices[i] as not yet uploaded.
   */
  public boolean[] argDirty;
  public boolean[] matDirty;

  /**
   * The constructor replaces each slot with a four-float vec4, which setUniArg then overwrites in
   * place. getUniArg returns this live array, so writing into it changes the stored value without
   * marking it pending.
   */
  public float[][] argValues = new float[MaxArgs][];
  /**
   * getColor returns this one array on every call.
   */
  public float[] colorCopy = new float[4];

  /**
   * Source values for uni_Mat0 to uni_Mat3, edited in place by setUniMat.
   */
  public Matrix4[] modelMatrices;

  /**
   * RGBA value for uni_Color; setAlpha changes only index 3.
   */
  public float[] colorValues;

  /**
   * Stays -1 until setProgram runs, and checkStateApply does nothing while it is 0 or negative.
   */
  public int currentProgram = -1;

  /**
   * The getters return these objects themselves. A caller that modifies one directly must also
   * call a setter or transform method, or the change is not uploaded.
   */
  public Matrix4 projectionMatrix;
  public Matrix4 viewMatrix;
  public Matrix4 viewModelMatrix;

  /**
   * 16-float staging array reused for every matrix upload; GL's own transpose flag is false in
   * every upload here.
   */
  public float[] matrixBuffer;

  /**
   * Sends the viewport and all pending uniforms to the bound program, then applies pending blend,
   * cull and depth-test requests. Each part resets its pending mark, so a later draw with
   * unchanged state makes no GL calls. Uniform uploads always go to whichever program is bound,
   * which is why setProgram marks everything pending again.
   */
  public void checkStateApply() {
    // With program 0 or no program set, nothing is applied, and every pending flag and mode
    // request stays as it is for a later draw.
    if( currentProgram <= 0 ) {
      return;
    }

    if( !viewportDirty ) {
      // Comparing with the last applied values means a pushViewPort followed by popViewPort before
      // any draw costs no GL call.
      if( appliedViewportX != viewportX || appliedViewportY != viewportY ||
          appliedViewportWidth != viewportWidth || appliedViewportHeight != viewportHeight ) {
        GLES20.glViewport( viewportX, viewportY, viewportWidth, viewportHeight );
        appliedViewportX = viewportX;
        appliedViewportY = viewportY;
        appliedViewportWidth = viewportWidth;
        appliedViewportHeight = viewportHeight;
      }

      // Marked as applied whether or not glViewport was actually needed.
      viewportDirty = true;
    }

    // One flag covers all six matrix uniforms, so changing any one matrix re-sends every matrix
    // the program uses.
    if( !matricesDirty ) {
      matricesDirty = true;
      if( mvpUniform >= 0 ) {
        // scratchMatrix receives projection times view-model, and its 16 floats are flattened into
        // matrixBuffer before the upload.
        projectionMatrix.mul( viewModelMatrix, scratchMatrix );
        scratchMatrix.toFloatArray( matrixBuffer, 0, true );
        GLES20.glUniformMatrix4fv( mvpUniform, 1, false, matrixBuffer, 0 );
      }

      // The view-model goes up as it is, with no product.
      if( viewModelUniform >= 0 ) {
        viewModelMatrix.toFloatArray( matrixBuffer, 0, true );
        GLES20.glUniformMatrix4fv( viewModelUniform, 1, false, matrixBuffer, 0 );
      }

      // Projection times view only, leaving out the model part.
      if( projectionViewUniform >= 0 ) {
        projectionMatrix.mul( viewMatrix, scratchMatrix );
        scratchMatrix.toFloatArray( matrixBuffer, 0, true );
        GLES20.glUniformMatrix4fv( projectionViewUniform, 1, false, matrixBuffer, 0 );
      }

      // Copying the view-model into scratchMatrix before inverting leaves viewModelMatrix itself
      // unchanged.
      if( invViewModelUniform >= 0 ) {
        scratchMatrix.fromMatrix( viewModelMatrix );
        scratchMatrix.invert();
        scratchMatrix.toFloatArray( matrixBuffer, 0, true );
        GLES20.glUniformMatrix4fv( invViewModelUniform, 1, false, matrixBuffer, 0 );
      }

      if( modelUniform >= 0 ) {
        // The view-model is view times model, so inverse(view) times view-model leaves the model
        // matrix. For example, a view moving by (0,0,-5) and a model moving by (1,0,0) give a
        // view-model of (1,0,-5), and this product gives (1,0,0). viewInverseMatrix is refreshed
        // whenever the view matrix is set.
        viewInverseMatrix.mul( viewModelMatrix, scratchMatrix );
        scratchMatrix.toFloatArray( matrixBuffer, 0, true );
        GLES20.glUniformMatrix4fv( modelUniform, 1, false, matrixBuffer, 0 );
      }

      // The projection goes up alone.
      if( projectionUniform >= 0 ) {
        projectionMatrix.toFloatArray( matrixBuffer, 0, true );
        GLES20.glUniformMatrix4fv( projectionUniform, 1, false, matrixBuffer, 0 );
      }
    }

    // Each uni_MatN has its own flag, so only slots changed since the last draw are sent. The flag
    // is cleared even when the location is -1; a later program still gets the value, because
    // setProgram marks every slot pending again.
    for( int i = 0 ; i < MaxMats ; i++ ) {
      if( !matDirty[i] ) {
        if( matUniforms[i] >= 0 ) {
          modelMatrices[i].toFloatArray( matrixBuffer, 0, true );
          GLES20.glUniformMatrix4fv( matUniforms[i], 1, false, matrixBuffer, 0 );
        }
        matDirty[i] = true;
      }
    }

    // Same per-slot pattern as the mat uniforms: each pending vec4 is sent once, then its flag is
    // cleared, even when the current program has no uni_ArgN.
    for( int i = 0; i < MaxArgs; i++ ) {
      if( !argDirty[i] ) {
        int uniform = argUniforms[i];
        if( uniform >= 0 ) {
          GLES20.glUniform4fv( uniform, 1, argValues[i], 0 );
        }
        argDirty[i] = true;
      }
    }

    // The whole RGBA vec4 is sent, even when only setAlpha changed.
    if( !colorDirty ) {
      if( colorUniform >= 0 ) {
        GLES20.glUniform4fv( colorUniform, 1, colorValues, 0 );
      }
      colorDirty = true;
    }

    // Only setBlendMode sets blendState[0], so GL blend state is touched only after a mode change
    // request.
    if( blendState[0] > 0 ) {
      // The requested mode becomes the applied one before any GL call, and later set*Mode calls
      // compare against it.
      blendState[4] = blendState[3];

      // Disabling blending turns depth writes back on, and enabling it turns them off. Blended
      // geometry is therefore still tested against depth but does not write depth.
      if( blendState[1] != 0 ) {
        if( blendState[1] < 0 ) {
          GLES20.glDisable( GLES20.GL_BLEND );
          GLES20.glDepthMask( true );
        }
        else {
          GLES20.glEnable( GLES20.GL_BLEND );
          GLES20.glDepthMask( false );
        }
      }

      // The function is set whenever a positive mode differs from the applied one. This includes
      // re-enabling right after a disable, because the applied mode is then 0.
      if( blendState[2] > 0 ) {
        switch( blendState[3] ) {
          case BlendMode_Transparent:
            // Transparent: RGB = src·srcAlpha + dst·(1 − srcAlpha), and alpha adds source and
            // destination. For a source alpha of 0.25, a red source over a blue destination gives
            // 0.25 red plus 0.75 blue.
            GLES20.glBlendFuncSeparate( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE );
            GLES20.glBlendEquation( GLES20.GL_FUNC_ADD);
            break;
          case BlendMode_Bright:
            // Bright: the source color scaled by its alpha is added to the destination, so
            // overlapping draws only get lighter.
            GLES20.glBlendFuncSeparate( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE );
            GLES20.glBlendEquation( GLES20.GL_FUNC_ADD);
            break;
          case BlendMode_Dark:
            // Dark: GL_FUNC_SUBTRACT computes source term minus destination term, so RGB =
            // src·srcAlpha − dst. For example, an opaque white source over 0.5 grey gives 1 − 0.5
            // = 0.5 per channel, and results are clamped at 0 for normalized color buffers.
            GLES20.glBlendFuncSeparate( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_DST_COLOR );
            GLES20.glBlendEquation( GLES20.GL_FUNC_SUBTRACT);
            break;
        }
      }

      // Clearing only the request slots leaves [3] and [4] equal, so repeating setBlendMode with
      // the same value returns early.
      blendState[0] = 0;
      blendState[1] = 0;
      blendState[2] = 0;
    }

    // Same protocol as blending. glCullFace is called only for Back and Front, so any other
    // positive mode enables culling with whatever face GL already had.
    if( cullState[0] > 0 ) {
      cullState[4] = cullState[3];

      if( cullState[1] != 0 ) {
        if( cullState[1] < 0 ) {
          GLES20.glDisable( GLES20.GL_CULL_FACE );
        }
        else {
          GLES20.glEnable( GLES20.GL_CULL_FACE );
        }
      }

      if( cullState[2] > 0 ) {
        switch( cullState[3] ) {
          case CullMode_Back:
            GLES20.glCullFace( GLES20.GL_BACK );
            break;
          case CullMode_Front:
            GLES20.glCullFace( GLES20.GL_FRONT );
            break;
        }
      }

      cullState[0] = 0;
      cullState[1] = 0;
      cullState[2] = 0;
    }

    // Same protocol again for GL_DEPTH_TEST, without touching the depth mask.
    if( testState[0] > 0 ) {
      testState[4] = testState[3];

      if( testState[1] != 0 ) {
        if( testState[1] < 0 ) {
          GLES20.glDisable( GLES20.GL_DEPTH_TEST );
        }
        else {
          GLES20.glEnable( GLES20.GL_DEPTH_TEST );
        }
      }

      // Only a positive mode that differs from the applied one reaches this switch, so a repeat
      // request never re-issues glDepthFunc.
      if( testState[2] > 0 ) {
        switch( testState[3] ) {
          case TestMode_LEqual:
            GLES20.glDepthFunc( GLES20.GL_LEQUAL );
            break;
          case TestMode_GEqual:
            GLES20.glDepthFunc( GLES20.GL_GEQUAL );
            break;
          case TestMode_Greater:
            GLES20.glDepthFunc( GLES20.GL_GREATER );
            break;
          case TestMode_Less:
            GLES20.glDepthFunc( GLES20.GL_LESS );
            break;
          case TestMode_Equal:
            GLES20.glDepthFunc( GLES20.GL_EQUAL );
            break;
        }
      }

      testState[0] = 0;
      testState[1] = 0;
      testState[2] = 0;
    }
  }

  /**
   * Holds every uniform location AdaGL knows by name for one linked program. They are queried once
   * at link time, so switching programs needs no glGetUniformLocation calls.
   */
  public static class Location
  {
    public int uni_MatrixProjectionViewModel;
    public int uni_MatrixProjectionView;
    public int uni_MatrixViewModel;
    public int uni_MatrixIViewModel;
    public int uni_MatrixProjection;
    public int uni_MatrixModel;
    public int uni_Color;

    public int[] uni_Texture = new int[AdaGL.MaxTextures];
    public int[] uni_Arg = new int[AdaGL.MaxArgs];
    public int[] uni_Mat = new int[AdaGL.MaxMats];

    /**
     * Copies the stored locations into the target's fields and into its existing location arrays.
     * Those arrays are allocated by the AdaGL constructor, so restore only works on a fully
     * constructed AdaGL.
     */
    public void restore( AdaGL target ) {
      target.mvpUniform = uni_MatrixProjectionViewModel;
      target.projectionViewUniform = uni_MatrixProjectionView;
      target.invViewModelUniform = uni_MatrixIViewModel;
      target.viewModelUniform = uni_MatrixViewModel;
      target.projectionUniform = uni_MatrixProjection;
      target.modelUniform = uni_MatrixModel;
      target.colorUniform = uni_Color;

      for( int i = 0; i < AdaGL.MaxTextures; i++ ) {
        target.textureUniforms[ i ] = uni_Texture[ i ];
      }

      for( int i = 0; i < AdaGL.MaxArgs; i++ ) {
        target.argUniforms[ i ] = uni_Arg[ i ];
      }

      for( int i = 0; i < AdaGL.MaxMats; i++ ) {
        target.matUniforms[ i ] = uni_Mat[ i ];
      }
    }

    /**
     * Must run after a successful link. Each missing name yields -1, which is how checkStateApply
     * and the has* methods detect absent uniforms.
     */
    public Location( int programId ) {
      uni_MatrixProjectionViewModel = GLES20.glGetUniformLocation( programId, AdaGL.UNI_MatrixProjectionViewModel );
      uni_MatrixProjectionView = GLES20.glGetUniformLocation( programId, AdaGL.UNI_MatrixProjectionView );
      uni_MatrixIViewModel = GLES20.glGetUniformLocation( programId, AdaGL.UNI_MatrixIViewModel );
      uni_MatrixViewModel = GLES20.glGetUniformLocation( programId, AdaGL.UNI_MatrixViewModel );
      uni_MatrixProjection = GLES20.glGetUniformLocation( programId, AdaGL.UNI_MatrixProjection );
      uni_MatrixModel = GLES20.glGetUniformLocation( programId, AdaGL.UNI_MatrixModel );
      uni_Color = GLES20.glGetUniformLocation( programId, AdaGL.UNI_Color );

      for( int i = 0; i < AdaGL.MaxTextures; i++ ) {
        uni_Texture[ i ] = GLES20.glGetUniformLocation( programId, AdaGL.UNI_Texture[ i ] );
      }

      for( int i = 0; i < AdaGL.MaxArgs; i++ ) {
        uni_Arg[ i ] = GLES20.glGetUniformLocation( programId, AdaGL.UNI_Arg[ i ] );
      }

      for( int i = 0; i < AdaGL.MaxMats; i++ ) {
        uni_Mat[ i ] = GLES20.glGetUniformLocation( programId, AdaGL.UNI_Mat[ i ] );
      }
    }
  }

  /**
   * Needs a current GL context, since it queries the extension string and sets the viewport. Width
   * and height become the initial viewport, which the projection setups read for their sizes until
   * a viewport is pushed.
   */
  public AdaGL( int width, int height )
  {
    // This is a substring search of the extension list. The flag is static, so once any
    // constructor finds the name it stays true for every instance.
    if( getString( AGL_EXTENSIONS ).indexOf( "GL_ARB_vertex_array_object" ) >= 0 ) {
      UseVertexArray = true;
    }

    boundFramebuffer = 0;
    boundTexture = 0;
    projectionMatrix = new Matrix4();
    viewMatrix = new Matrix4();
    viewModelMatrix = new Matrix4();
    matrixBuffer = new float[ 16 ];

    // The pending flags start false, meaning pending. Nothing is sent until a program is set, and
    // setProgram marks them pending anyway.
    argDirty = new boolean[ MaxArgs ];
    matDirty = new boolean[ MaxMats ];
    // Replaces the array from the field initializer with zero-filled four-float slots.
    argValues = new float[ MaxArgs ][];
    for( int i = 0; i < MaxArgs ; i++ ) {
      argValues[i] = new float[ 4 ];
    }

    modelMatrices = new Matrix4[ MaxMats ];
    for( int i = 0 ; i < MaxMats ; i++ ) {
      modelMatrices[i] = new Matrix4();
    }

    colorValues = new float[ 4 ];

    viewInverseMatrix = new Matrix4();
    scratchMatrix = new Matrix4();

    // All three mode records start at zero: no pending change, and mode 0 both requested and
    // applied. This matches GL's default of blending, culling and depth testing all disabled.
    blendState = new int[ 5 ];
    cullState = new int[ 5 ];
    testState = new int[ 5 ];
    // The location arrays hold 0 until a Location is restored, so the has* methods report true
    // before the first setProgram.
    textureUniforms = new int[ MaxTextures ];
    argUniforms = new int[ MaxArgs ];
    matUniforms = new int[ MaxMats ];

    // 32 ints give eight nested viewport levels.
    viewportStack = new int[ 32 ];
    viewportStackSize = 0;

    viewportX = 0;
    viewportY = 0;
    viewportWidth = width;
    viewportHeight = height;
    // Marks the viewport as pending, so the first checkStateApply compares it with the applied
    // values, which are still 0.
    viewportDirty = false;

    GLES20.glViewport( 0, 0, width, height );
  }

  /**
   * Returns the stored vec4 itself, not a copy.
   */
  public float[] getUniArg( int index )
  {
    return argValues[index];
  }

  /**
   * index runs from 0 to MaxArgs − 1. The value is sent on the next draw, and only if the current
   * program has uni_ArgN.
   */
  public void setUniArg( int index, float x, float y, float z, float w )
  {
    float[] arg = argValues[index];
    arg[0] = x;
    arg[1] = y;
    arg[2] = z;
    arg[3] = w;
    argDirty[index] = false;
  }

  /**
   * Copies the first four entries. A shorter array throws ArrayIndexOutOfBoundsException partway
   * through, leaving the entries already copied in place and the flag unchanged.
   */
  public void setUniArg( int index, float[] arg )
  {
    float[] target = argValues[index];
    for( int i = 0 ; i < 4 ; i++ ) {
      target[i] = arg[i];
    }

    argDirty[index] = false;
  }

  /**
   * Changes the stored matrix through setRow and marks it pending; several row edits before a draw
   * go out in one upload.
   */
  public void setUniMat( int index, int row, float x, float y, float z, float w )
  {
    modelMatrices[index].setRow( row, x, y, z, w );
    matDirty[index] = false;
  }

  /**
   * Loads the argument into this slot's own Matrix4 with fromMatrix and marks the slot pending.
   */
  public void setUniMat( int index, Matrix4 matrix )
  {
    modelMatrices[index].fromMatrix( matrix );
    matDirty[index] = false;
  }

  /**
   * Keeps RGB and changes only alpha; the whole vec4 is re-sent at the next draw.
   */
  public void setAlpha( float alpha )
  {
    colorValues[3] = alpha;
    colorDirty = false;
  }

  public void setColor( float red, float green, float blue, float alpha )
  {
    colorValues[0] = red;
    colorValues[1] = green;
    colorValues[2] = blue;
    colorValues[3] = alpha;
    colorDirty = false;
  }

  /**
   * Reads exactly four entries from src; a shorter array throws before the color is marked
   * pending.
   */
  public void setColor( float[] src )
  {
    float[] color = colorValues;
    for( int i = 0 ; i < 4 ; i++ ) {
      color[i] = src[i];
    }

    colorDirty = false;
  }

  /**
   * Fills and returns the shared colorCopy array. A later getColor call overwrites it, so a caller
   * that keeps the value must copy it.
   */
  public float[] getColor()
  {
    float[] color = colorCopy;
    for( int i = 0 ; i < 4 ; i++ ) {
      color[i] = colorValues[i];
    }

    return color;
  }

  /**
   * activeTexture and the plain wrappers that follow it forward straight to GLES20. They update
   * none of the tracked state, so checkStateApply never sees changes made through them.
   */
  public void activeTexture( int texture )
  {
    GLES20.glActiveTexture( texture );
  }

  public void bindBuffer( int target, int buffer )
  {
    GLES20.glBindBuffer( target, buffer );
  }

  public void bufferData( int target, int size, ByteBuffer data, int usage )
  {
    GLES20.glBufferData( target, size, data, usage );
  }

  public int checkFramebufferStatus( int target )
  {
    return GLES20.glCheckFramebufferStatus( target );
  }

  public void clear( int mask )
  {
    GLES20.glClear( mask );
  }

  public void clearColor( float red, float green, float blue, float alpha )
  {
    GLES20.glClearColor( red, green, blue, alpha );
  }

  public void colorMask( boolean red, boolean green, boolean blue, boolean alpha )
  {
    GLES20.glColorMask( red, green, blue, alpha );
  }

  public void compressedTexImage2D( int target, int level, int internalformat, int width, int height, int border, int imageSize, ByteBuffer data )
  {
    GLES20.glCompressedTexImage2D( target, level, internalformat, width, height, border, imageSize, data );
  }

  /**
   * Compiles both shaders, binds attribute locations, links, and on success fills outProgram with
   * the shader and program ids and caches the program's Location. Each failure throws
   * RuntimeException carrying GL's info log. The fragment-shader and link failure paths delete the
   * GL objects created so far before throwing.
   */
  public void createProgram( Program outProgram, String vs, String fs, String[][] attribs )
  {
    int vso = GLES20.glCreateShader( GLES20.GL_VERTEX_SHADER );
    GLES20.glShaderSource( vso, vs );
    GLES20.glCompileShader( vso );

    // One-int buffer reused for both compile checks and the link check.
    int[] result = new int[1];
    GLES20.glGetShaderiv( vso, GLES20.GL_COMPILE_STATUS, result, 0 );
    // A status of 0 is GL_FALSE. The shader source is printed to standard output, and then the
    // method throws with the compile log.
    if( result[0] == 0 ) {
      System.out.println( vs );
      throw new RuntimeException( "Compile shader error : " + GLES20.glGetShaderInfoLog( vso ) );
    }

    int fso = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
    GLES20.glShaderSource( fso, fs );
    GLES20.glCompileShader( fso );

    GLES20.glGetShaderiv( fso, GLES20.GL_COMPILE_STATUS, result, 0 );
    if( result[0] == 0 ) {
      System.out.println( fs );
      String log = GLES20.glGetShaderInfoLog( fso );
      GLES20.glDeleteShader( vso );
      GLES20.glDeleteShader( fso );
      throw new RuntimeException( "Compile shader error : " + log );
    }

    int pro = GLES20.glCreateProgram();
    GLES20.glAttachShader( pro, vso );
    GLES20.glAttachShader( pro, fso );

    // Each attribs row is {name, index as decimal text}, for example {"a_Position", "0"}. Binding
    // must happen before glLinkProgram to take effect. A non-numeric index throws
    // NumberFormatException after both shaders are attached.
    for( int i = 0 ; i < attribs.length ; i++ ) {
      GLES20.glBindAttribLocation( pro, Integer.parseInt( attribs[i][1] ), attribs[i][0] );
    }
    GLES20.glLinkProgram( pro );

    // Result is reused; a link status of 0 means the link failed.
    GLES20.glGetProgramiv( pro, GLES20.GL_LINK_STATUS, result, 0 );
    if( result[0] == 0 ) {
      String log = GLES20.glGetProgramInfoLog( pro );
      GLES20.glDeleteProgram( pro );
      GLES20.glDeleteShader( vso );
      GLES20.glDeleteShader( fso );
      throw new RuntimeException( "Link program error : " + log );
    }

    // The ids are written only after every step succeeded, so a call that throws leaves outProgram
    // untouched.
    outProgram.vs = vso;
    outProgram.fs = fso;
    outProgram.pg = pro;

    // Uniform locations exist only after a successful link. The key is a fresh NumObj because
    // reusableKey changes value on every lookup.
    Location location = new Location( pro );
    programLocations.put( new NumObj( pro ), location );
  }

  /**
   * Calls GL directly without updating cullState, so the mode recorded by setCullMode no longer
   * matches GL until a later request changes it.
   */
  public void cullFace( int mode )
  {
    GLES20.glCullFace( mode );
  }

  /**
   * Removes the cached Location, deletes the program and both shaders, then zeroes the ids in
   * program. currentProgram is not changed, so deleting the bound program leaves currentProgram
   * holding the deleted id.
   */
  public void deleteProgram( Program program )
  {
    programLocations.remove( reusableKey.setValue( program.pg ) );
    GLES20.glDeleteProgram( program.pg );
    GLES20.glDeleteShader( program.vs );
    GLES20.glDeleteShader( program.fs );

    program.vs = 0;
    program.fs = 0;
    program.pg = 0;
  }

  /**
   * Binds the program and records it as current. For a positive id, it also loads the cached
   * locations, points each sampler at its texture unit, and marks every matrix, color, arg and mat
   * uniform pending for the next draw. An id of 0 only unbinds; locations and flags stay as they
   * were.
   */
  public void setProgram( int program )
  {
    GLES20.glUseProgram( program );
    currentProgram = program;

    if( program > 0 ) {
      // When no Location is cached, for a program not made by createProgram or one already
      // deleted, the fields keep the previous program's locations.
      Location location = programLocations.get( reusableKey.setValue( program ) );
      if( location != null ) {
        location.restore( this );
      }

      // Sampler i is set to unit i on every switch; for example, uni_Texture2 samples whatever
      // texture is bound on GL_TEXTURE2. glUniform1i writes to the program bound just above.
      for( int i = 0 ; i < MaxTextures ; i++ ) {
        int sampler = textureUniforms[i];
        if( sampler != -1 ) {
          GLES20.glUniform1i( sampler, i );
        }
      }

      // Inverted flags again: false here means every value will be uploaded at the next draw.
      matricesDirty = false;
      colorDirty = false;

      for( int i = 0 ; i < MaxArgs; i++ ) {
        argDirty[i] = false;
      }

      for( int i = 0 ; i < MaxMats ; i++ ) {
        matDirty[i] = false;
      }
    }
  }

  public int getProgram()
  {
    return currentProgram;
  }

  /**
   * Loads the argument into projectionMatrix and marks the matrix uniforms pending. The view-model
   * and the inverse view are unaffected.
   */
  public void setProjectionMatrix( Matrix4 matrix )
  {
    projectionMatrix.fromMatrix( matrix );
    matricesDirty = false;
  }

  /**
   * Setting the view does not reset viewModelMatrix; call loadIdentity afterwards to restart the
   * view-model from the new view.
   */
  public void setViewMatrix( Matrix4 matrixt )
  {
    viewMatrix.fromMatrix( matrixt );
    // viewInverseMatrix is refreshed here and in the projection setups. It feeds uni_MatrixModel
    // and getModelMatrix.
    viewMatrix.invert( viewInverseMatrix );
    matricesDirty = false;
  }

  /**
   * Replaces the whole view-model, leaving the inverse view unchanged, so uni_MatrixModel then
   * becomes the inverse view times this matrix.
   */
  public void setViewModelMatrix( Matrix4 matrix )
  {
    viewModelMatrix.fromMatrix( matrix );
    matricesDirty = false;
  }

  public Matrix4 getViewMatrix()
  {
    return viewMatrix;
  }

  public Matrix4 getViewModelMatrix()
  {
    return viewModelMatrix;
  }

  public Matrix4 getProjectionMatrix()
  {
    return projectionMatrix;
  }

  /**
   * Model = inverse(view) × view-model. The result is scratchMatrix, which the next draw or
   * getModelMatrix call overwrites.
   */
  public Matrix4 getModelMatrix()
  {
    viewInverseMatrix.mul( viewModelMatrix, scratchMatrix );
    return scratchMatrix;
  }

  public void disableVertexAttribArray( int index )
  {
    GLES20.glDisableVertexAttribArray( index );
  }

  // [0] draw calls, [1] triangles drawn
  public static int[] info = new int[2];
  /**
   * Applies pending state first, so the draw uses the latest uniforms and modes. The static info
   * counters then add one draw and a triangle estimate: count − 2 for a fan and count / 3 for any
   * other mode. A fan of 6 vertices adds 4, and a 6-vertex triangle list adds 2.
   */
  public void drawArrays( int mode, int first, int count )
  {
    checkStateApply();
    GLES20.glDrawArrays( mode, first, count );
    info[0]++;
    if( mode == GLES20.GL_TRIANGLE_FAN ) {
      info[1] += count - 2;
    } else {
      info[1] += count / 3;
    }
  }

  /**
   * Same flow as drawArrays. The int indices argument is a byte offset into the bound element
   * array buffer.
   */
  public void drawElements( int mode, int count, int type, int indices )
  {
    checkStateApply();
    GLES20.glDrawElements( mode, count, type, indices );
    info[0]++;
    if( mode == GLES20.GL_TRIANGLE_FAN ) {
      info[1] += count - 2;
    } else {
      info[1] += count / 3;
    }
  }

  public void enableVertexAttribArray( int index )
  {
    GLES20.glEnableVertexAttribArray( index );
  }

  public int getAttribLocation( int program, String name )
  {
    return GLES20.glGetAttribLocation( program, name );
  }

  public int getError()
  {
    return GLES20.glGetError();
  }

  public String getString( int name )
  {
    return GLES20.glGetString( name );
  }

  public int getUniformLocation( int program, String name )
  {
    return GLES20.glGetUniformLocation( program, name );
  }

  public void scissor( int x, int y, int width, int height )
  {
    GLES20.glScissor( x, y, width, height );
  }

  public void texParameterf( int target, int pname, float param )
  {
    GLES20.glTexParameterf( target, pname, param );
  }

  public void uniform4f( int location, float x, float y, float z, float width )
  {
    GLES20.glUniform4f( location, x, y, z, width );
  }

  public void uniform4fv( int location, int count, FloatBuffer value )
  {
    GLES20.glUniform4fv( location, count, value );
  }

  public void uniform4fv( int location, int count, float[] value, int offset )
  {
    GLES20.glUniform4fv( location, count, value, offset );
  }

  public void uniformMatrix4fv( int location, int count, boolean transpose, FloatBuffer value )
  {
    GLES20.glUniformMatrix4fv( location, count, transpose, value );
  }

  public void uniformMatrix4fv( int location, int count, boolean transpose, float[] value, int offset )
  {
    GLES20.glUniformMatrix4fv( location, count, transpose, value, offset );
  }

  public void vertexAttribPointer( int indx, int size, int type, boolean normalized, int stride, int offset )
  {
    GLES20.glVertexAttribPointer( indx, size, type, normalized, stride, offset );
  }

  public void vertexAttribPointer( int indx, int size, int type, boolean normalized, int stride, ByteBuffer ptr )
  {
    GLES20.glVertexAttribPointer( indx, size, type, normalized, stride, ptr );
  }

  /**
   * Skips the GL call when the id matches the tracked binding, whatever the target. Otherwise it
   * returns the previously bound id so the caller can rebind it later. With 0 bound, binding 5
   * returns 0; binding 5 again returns 5 with no GL call.
   */
  public int bindFramebuffer( int target, int framebuffer )
  {
    if( boundFramebuffer == framebuffer ) {
      return framebuffer;
    }

    GLES20.glBindFramebuffer( target, framebuffer );
    int old_framebuffer = boundFramebuffer;
    boundFramebuffer = framebuffer;
    return old_framebuffer;
  }

  /**
   * The matrix stack is static, so all AdaGL instances share one depth counter and one pool of 64
   * saved matrices.
   */
  public static int matrixStackDepth = 0;
  public static Matrix4[] matrixPool = new Matrix4[ 64 ];
  static
  {
    for( int i = 0 ; i < matrixPool.length ; i++ ) {
      matrixPool[i] = new Matrix4();
    }
  }

  /**
   * Restores the last pushed view-model and marks the matrices pending; with nothing pushed, it
   * does nothing.
   */
  public void popMatrix()
  {
    if( matrixStackDepth > 0 ) {
      viewModelMatrix.fromMatrix( matrixPool[ --matrixStackDepth ] );
      matricesDirty = false;
    }
  }

  /**
   * Saves the view-model into the next pool slot without marking anything pending. At depth 64 the
   * push is ignored, so the matching popMatrix restores the matrix saved by the previous push.
   */
  public void pushMatrix()
  {
    if( matrixStackDepth < matrixPool.length ) {
      matrixPool[ matrixStackDepth++ ].fromMatrix( viewModelMatrix );
    }
  }

  /**
   * The transform methods change viewModelMatrix in place through Matrix4 and mark all matrix
   * uniforms pending. They leave viewMatrix and its inverse alone, so uni_MatrixModel reflects
   * only the accumulated transforms.
   */
  public void rotate( float angle, float x, float y, float z )
  {
    viewModelMatrix.rotate( angle, x, y, z );
    matricesDirty = false;
  }

  public void rotate( Quaternion quaternion )
  {
    viewModelMatrix.rotate( quaternion );
    matricesDirty = false;
  }

  public void scale( float x, float y, float z )
  {
    viewModelMatrix.scale( x, y, z );
    matricesDirty = false;
  }

  public void translate( float x, float y, float z )
  {
    viewModelMatrix.translate( x, y, z );
    matricesDirty = false;
  }

  /**
   * Records a request that checkStateApply carries out at the next draw. With nothing applied ([4]
   * = 0), setTestMode(TestMode_LEqual) stores [1] = 1 (enable) and [2] = 1 (set function). If
   * TestMode_GEqual is requested before that draw, both slots stay 1, so the draw enables the test
   * once and sets GEQUAL.
   */
  public void setTestMode( int testMode )
  {
    // Compares with the requested mode [3], not the applied one, so a repeated request costs
    // nothing.
    if( testState[3] == testMode ) {
      return;
    }

    // Enable is requested only when the applied mode is 0, and any mode of 0 or less requests a
    // disable. Switching between two positive modes leaves the capability as it is.
    testState[1] = testMode > 0 ? ( testState[4] == 0 ? 1 : 0 ) : -1;
    // The function is requested only when the new mode is positive and differs from the one GL
    // already has.
    testState[2] = ( testMode > 0 && testState[4] != testMode ) ? 1 : 0;
    testState[3] = testMode;
    testState[0] = 1;
  }

  public int getTestMode()
  {
    return testState[3];
  }

  /**
   * Same request scheme as setTestMode. With Back applied, setCullMode(CullMode_Front) stores [1]
   * = 0 and [2] = 1, so the draw calls only glCullFace(GL_FRONT). Asking for Back again before
   * that draw gives [2] = 0, and the draw makes no GL call at all.
   */
  public void setCullMode( int cullMode )
  {
    if( cullState[3] == cullMode ) {
      return;
    }

    cullState[1] = cullMode > 0 ? ( cullState[4] == 0 ? 1 : 0 ) : -1;
    cullState[2] = ( cullMode > 0 && cullState[4] != cullMode ) ? 1 : 0;
    cullState[3] = cullMode;
    cullState[0] = 1;
  }

  public int getCullMode()
  {
    return cullState[3];
  }

  /**
   * Same request scheme. The enable or disable it requests also toggles depth writes when
   * checkStateApply carries it out.
   */
  public void setBlendMode( int blendMode )
  {
    if( blendState[3] == blendMode ) {
      return;
    }

    blendState[1] = blendMode > 0 ? ( blendState[4] == 0 ? 1 : 0 ) : -1;
    blendState[2] = ( blendMode > 0 && blendState[4] != blendMode ) ? 1 : 0;
    blendState[3] = blendMode;
    blendState[0] = 1;
  }

  public int getBlendMode()
  {
    return blendState[3];
  }

  /**
   * Second masking step, run after defineMask has written the stencil. It passes only pixels whose
   * masked stencil value equals ref, keeps the stencil unchanged, and turns color writes back on.
   * The stencil test itself was enabled by defineMask.
   */
  public void startMask( int ref, int value )
  {
    GLES20.glStencilFunc( GLES20.GL_EQUAL, ref, value );
    GLES20.glStencilOp( GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP );
    GLES20.glColorMask( true, true, true, true );
  }

  /**
   * Disables the stencil test only. The stencil contents stay, and color writes stay off if
   * startMask was never called.
   */
  public void stopMask()
  {
    GLES20.glDisable( GLES20.GL_STENCIL_TEST );
  }

  /**
   * First masking step. It enables the stencil test with the given function and writes ref
   * wherever a fragment passes both stencil and depth tests. Color writes are turned off, so mask
   * shapes draw only into the stencil. Nothing here clears the stencil buffer.
   */
  public void defineMask( int func, int ref, int mask )
  {
    GLES20.glStencilFunc( func, ref, mask );
    GLES20.glStencilOp( GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE );
    GLES20.glEnable( GLES20.GL_STENCIL_TEST );
    GLES20.glColorMask( false, false, false, false );
  }

  /**
   * Static one-element buffer shared by enable and disable for glGetBooleanv.
   */
  public static boolean[] enabledQuery = new boolean[1];
  /**
   * Queries the capability and calls glDisable only if it is on. It does not update blendState,
   * cullState or testState, so using it on GL_BLEND, GL_CULL_FACE or GL_DEPTH_TEST bypasses the
   * tracked modes.
   */
  public void disable( int capability ) {
    GLES20.glGetBooleanv( capability, enabledQuery, 0 );
    if( enabledQuery[0] ) {
      GLES20.glDisable( capability );
    }
  }

  /**
   * Mirror of disable: glEnable is issued only when the query reports the capability off, again
   * without touching the tracked modes.
   */
  public void enable( int capability ) {
    GLES20.glGetBooleanv( capability, enabledQuery, 0 );
    if( !enabledQuery[0] ) {
      GLES20.glEnable( capability );
    }
  }

  /**
   * Saves the current viewport and makes the given one current; GL receives it at the next draw
   * with a program bound. A ninth nested push overruns the 32-int stack with
   * ArrayIndexOutOfBoundsException.
   */
  public void pushViewPort( int x, int y, int width, int height )
  {
    viewportStack[ viewportStackSize++ ] = viewportX;
    viewportStack[ viewportStackSize++ ] = viewportY;
    viewportStack[ viewportStackSize++ ] = viewportWidth;
    viewportStack[ viewportStackSize++ ] = viewportHeight;

    viewportX = x;
    viewportY = y;
    viewportWidth = width;
    viewportHeight = height;
    viewportDirty = false;
  }

  /**
   * Restores in reverse push order, and popping an empty stack throws
   * ArrayIndexOutOfBoundsException. The restored viewport is sent only if it differs from what GL
   * last received.
   */
  public void popViewPort()
  {
    viewportHeight = viewportStack[ --viewportStackSize ];
    viewportWidth = viewportStack[ --viewportStackSize ];
    viewportY = viewportStack[ --viewportStackSize ];
    viewportX = viewportStack[ --viewportStackSize ];
    viewportDirty = false;
  }

  /**
   * Resets the view-model to the view matrix, not to the identity, so later transforms start from
   * the camera.
   */
  public void loadIdentity() {
    viewModelMatrix.fromMatrix( viewMatrix );
    matricesDirty = false;
  }

  /**
   * Sets up an orthographic projection in pixels of the current viewport, so call it after any
   * pushViewPort that should define that space. The y bounds are passed as (height, 0), the
   * reverse of the (−fH, fH) order in the perspective setup, so y = 0 is the top edge. The view
   * becomes the identity.
   */
  public void useOrthoProjection( float nearValue, float farValue )
  {
    projectionMatrix.fromFrustum( 0, viewportWidth, viewportHeight, 0, nearValue, farValue, true );
    viewMatrix.loadIdentity();
    // The inverse of the identity is the identity, but refreshing it keeps uni_MatrixModel
    // consistent with the new view.
    viewMatrix.invert( viewInverseMatrix );
    viewModelMatrix.fromMatrix( viewMatrix );
    matricesDirty = false;
  }

  /**
   * Builds a symmetric frustum from a vertical field of view in degrees and the viewport aspect,
   * then places the camera on +z at the near distance, facing the origin.
   */
  public void usePerspectiveProjection( float fovy, float nearValue, float farValue )
  {
    // Half-height of the near plane: fovy 90 with near 1 gives fH = tan(45°) = 1.
    float fH = nearValue * (float)Math.tan( Math.toRadians( fovy / 2 ) );
    // Half-width from the viewport aspect; the float cast avoids integer division. An 800 by 400
    // viewport with fH = 1 gives fW = 2.
    float fW = (float)viewportWidth / viewportHeight * fH;
    projectionMatrix.fromFrustum( -fW, fW, -fH, fH, nearValue, farValue, false );
    // Eye at (0, 0, near), looking at the origin with +y up, so the origin lies exactly at the
    // near distance from the camera.
    viewMatrix.lookAt( 0f, 0f, nearValue, 0f, 0f, 0f, 0f, 1f, 0f );
    viewMatrix.invert( viewInverseMatrix );
    viewModelMatrix.fromMatrix( viewMatrix );
    matricesDirty = false;
  }

  public void bindVertexArray( int vao )
  {
  }

  public void deleteVertexArrays( int count, int[] arrays, int offset )
  {
  }

  public void genVertexArrays( int count, int[] arrays, int offset )
  {
  }

  /**
   * These three report whether uni_TextureN, uni_ArgN or uni_MatN has a location of 0 or more,
   * using the locations last restored by setProgram.
   */
  public boolean hasTexture( int index )
  {
    return textureUniforms[ index ] >= 0;
  }

  public boolean hasArg( int index )
  {
    return argUniforms[ index ] >= 0;
  }

  public boolean hasMat( int index )
  {
    return matUniforms[ index ] >= 0;
  }

  public void renderbufferStorage( int target, int internalformat, int width, int height )
  {
    GLES20.glRenderbufferStorage( target, internalformat, width, height );
  }

  public void genRenderbuffers( int count, int[] renderbuffers, int offset )
  {
    GLES20.glGenRenderbuffers( count, renderbuffers, offset );
  }

  public void deleteRenderbuffers( int count, int[] renderbuffers, int offset )
  {
    GLES20.glDeleteRenderbuffers( count, renderbuffers, offset );
  }

  public void framebufferRenderbuffer( int target, int attachment, int renderbuffertarget, int renderbuffer )
  {
    GLES20.glFramebufferRenderbuffer( target, attachment, renderbuffertarget, renderbuffer );
  }

  public void genBuffers( int count, int[] renderbuffers, int offset )
  {
    GLES20.glGenBuffers( count, renderbuffers, offset );
  }

  public void genFramebuffers( int count, int[] framebuffers, int offset )
  {
    GLES20.glGenFramebuffers( count, framebuffers, offset );
  }

  public void deleteBuffers( int count, int[] buffers, int offset )
  {
    GLES20.glDeleteBuffers( count, buffers, offset );
  }

  public void bindRenderbuffer( int target, int renderbuffer )
  {
    GLES20.glBindRenderbuffer( target, renderbuffer );
  }

  public void framebufferTexture2D( int target, int attachment, int textarget, int texture, int level )
  {
    GLES20.glFramebufferTexture2D( target, attachment, textarget, texture, level );
  }

  public void genTextures( int n, int[] textures, int offset )
  {
    GLES20.glGenTextures( n, textures, offset );
  }

  public void readPixels( int x, int y, int width, int height, int format, int type, ByteBuffer pixels )
  {
    GLES20.glReadPixels( x, y, width, height, format, type, pixels );
  }

  public void getIntegerv( int param, int[] outs, int offset )
  {
    GLES20.glGetIntegerv( param, outs, offset );
  }

  public void getFloatv( int param, float[] outs, int offset )
  {
    GLES20.glGetFloatv( param, outs, offset );
  }

  public void blendFunc( int source, int destination )
  {
    GLES20.glBlendFunc( source, destination );
  }

  public void depthFunc( int depth )
  {
    GLES20.glDepthFunc( depth );
  }

  public void depthMask( boolean depth )
  {
    GLES20.glDepthMask( depth );
  }

  public void flush()
  {
    GLES20.glFlush();
  }

  /**
   * Unlike bindFramebuffer, it always calls glBindTexture, then returns the previously tracked id.
   * One id is tracked across all targets and texture units, so the value returned is the last
   * texture bound through this method on any unit.
   */
  public int bindTexture( int mode, int texture )
  {
    GLES20.glBindTexture( mode, texture );
    int oldTexture = boundTexture;
    boundTexture = texture;
    return oldTexture;
  }

  /**
   * Uploads with program 0 bound, then rebinds the previous program through setProgram, which also
   * resets its samplers and marks all uniforms pending.
   */
  public void texSubImage2D( int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, ByteBuffer pixels )
  {
    int oldProgram = currentProgram;
    setProgram( 0 );
    GLES20.glTexSubImage2D( target, level, xoffset, yoffset, width, height, format, type, pixels );
    // With no program set (-1), Math.max rebinds 0, and the next line restores -1 so
    // checkStateApply still sees no program.
    setProgram( Math.max( oldProgram, 0 ) );
    currentProgram = oldProgram;
  }

  public void texImage2D( int target, int level, int internalformat, int width, int height, int border, int format, int type, ByteBuffer pixels )
  {
    GLES20.glTexImage2D( target, level, internalformat, width, height, border, format, type, pixels );
  }

  public void deleteTextures( int count, int[] textures, int offset )
  {
    GLES20.glDeleteTextures( count, textures, offset );
  }

  public void deleteFramebuffers( int count, int[] framebuffers, int offset )
  {
    GLES20.glDeleteFramebuffers( count, framebuffers, offset );
  }

  /**
   * Ids last bound through bindFramebuffer and bindTexture; GL calls made anywhere else do not
   * update them.
   */
  public int boundFramebuffer = 0;
  public int boundTexture = 0;

  public void polygonOffset( float factor, float units )
  {
    GLES20.glPolygonOffset( factor, units );
  }

  public void generateMipmap( int mode )
  {
    GLES20.glGenerateMipmap( mode );
  }
}
